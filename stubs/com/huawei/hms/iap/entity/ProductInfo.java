// Stand-in for com.huawei.hms.iap.entity.ProductInfo (HMS IAP, not served).
package com.huawei.hms.iap.entity;

/**
 * This holds only the product ID and price type. The real ProductInfo also carries details such as
 * price, currency and product name.
 */
public class ProductInfo {
    private final String productId;
    private final int priceType;

    public ProductInfo(String productId, int priceType) {
        this.productId = productId;
        this.priceType = priceType;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }
}
