// Stand-in for an in-app billing purchase: its product id and developer payload.
package net.velrato.PicturePortalFree.IAB;

public class Purchase {
	private String sku;
	private String developer_payload;

	Purchase(String sku, String developer_payload) {
		this.sku = sku;
		this.developer_payload = developer_payload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developer_payload;
	}
}
