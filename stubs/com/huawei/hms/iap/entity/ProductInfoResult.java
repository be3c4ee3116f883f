// Stand-in for com.huawei.hms.iap.entity.ProductInfoResult (HMS IAP, not served).
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class ProductInfoResult {
    private final Status status;
    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(Status status, List<ProductInfo> productInfoList) {
        this.status = status;
        this.productInfoList = productInfoList;
    }

    public Status getStatus() {
        return status;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
