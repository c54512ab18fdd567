/*
 * Subclasses the support FileProvider with no changes, giving the app its own provider class.
 */
package net.zalvodex.easyftp.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
