package cn.mibetia.supersdk.open;

/**
 * One purchase: price in yuan, the item, and the game's own order info (handed to the pay page).
 */
public class PayInfo {
    int price;
    String serverId;
    String productName;
    int productNumber;
    String cutsomInfo;

    public void setPrice(int price) {
        this.price = price;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }

    public void setCutsomInfo(String cutsomInfo) {
        this.cutsomInfo = cutsomInfo;
    }
}
