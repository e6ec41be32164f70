// Stand-in for the kd.bd.mpdm module's product types of an order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
