package com.galtenor.open;

import java.util.HashMap;

/**
 * Platform codes of the build info; the flows read none.
 */
final class PlatformMap extends HashMap
{
}
