/*
 * Inherits the support-library FileProvider unchanged, adding only its own class name.
 */
package com.valleno.raadkurdi;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider
{

}
