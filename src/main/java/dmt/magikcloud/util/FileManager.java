/*
 * Declares an empty class with no fields or methods.
 */
package dmt.magikcloud.util;

public class FileManager {
	
}
