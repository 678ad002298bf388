/*
 * The free app's preview screen, with all behaviour inherited from PreviewActivity.
 */
package net.velrato.PicturePortalFree;

import net.velrato.PicturePortalBase.PreviewActivity;

public class Preview extends PreviewActivity {
}
