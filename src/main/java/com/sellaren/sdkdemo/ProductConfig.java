/*
 * Holds one public, mutable static product identifier read through the class itself.
 */
package com.sellaren.sdkdemo;

public class ProductConfig {
    public static String productId = "YOUR_PRODUCT_ID";
}
