/*
 * The free app's add-picture screen, with all behaviour inherited unchanged.
 */
package net.velrato.PicturePortalFree;

import net.velrato.PicturePortalBase.PicturePortalAddActivity;

public class AddImage extends PicturePortalAddActivity {
}
