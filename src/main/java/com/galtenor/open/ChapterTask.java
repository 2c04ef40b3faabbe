package com.galtenor.open;

/**
 * A chapter's task slot of the shell (LBMain, VersionManager); the flows keep none.
 */
final class ChapterTask
{
}
