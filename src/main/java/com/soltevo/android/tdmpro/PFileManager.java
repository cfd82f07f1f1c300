package com.soltevo.android.tdmpro;

/**
 * The Class PFileManager.
 */
public class PFileManager extends FileManager{

}
