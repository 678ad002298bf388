/*
 * Declares an empty class with no fields or methods.
 */
package net.velrato.PicturePortalFree;

public class PicturePortalIAB {
}
