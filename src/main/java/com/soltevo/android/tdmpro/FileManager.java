package com.soltevo.android.tdmpro;

/**
 * The Class FileManager.
 */
public class FileManager extends
		com.soltevo.android.utils.FileManager {

}
