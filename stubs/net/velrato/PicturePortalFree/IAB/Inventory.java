// Stand-in for the in-app billing inventory: holds a purchase of at most one product.
package net.velrato.PicturePortalFree.IAB;

public class Inventory {
	private String owned_sku;

	Inventory(String owned_sku) {
		this.owned_sku = owned_sku;
	}

	public Purchase getPurchase(String sku) {
		if (sku.equals(owned_sku)) {
			return new Purchase(sku, "");
		}
		return null;
	}
}
