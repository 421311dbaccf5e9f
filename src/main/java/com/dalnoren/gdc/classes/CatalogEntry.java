/*
 * Plain record that pairs a SKU string with two int ids and one of three managed kinds. The
 * constructor only copies its four arguments.
 */
package com.dalnoren.gdc.classes;

public class CatalogEntry {
    public enum Managed {
        MANAGED,
        UNMANAGED,
        SUBSCRIPTION
    };

    public String sku;
    public int nameId;
    public int descriptionId;
    public Managed managed;

    public CatalogEntry(String sku, int nameId, int descriptionId, Managed managed) {
        this.sku = sku;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.managed = managed;
    }
}
