package com.galtenor.open;

/**
 * The shell's state as LBMain hands it on; the flows keep none.
 */
final class ShellState
{
}
