/*
 * Immutable account view handed to the login listeners. All four fields are set once by the
 * package-private constructor, which SuperPlatform.toLogin fills with the user's uId, an empty
 * areaId, the authentication flag and the birthday.
 */
package cn.mibetia.supersdk.open;

/**
 * The signed-in account as the game sees it.
 */
public class SuperLogin {
    private final String openId;
    private final String areaId;
    private final boolean authenticated;
    private final String birthday;

    /**
     * Package-private, so only classes in this package, such as SuperPlatform, can build one.
     */
    SuperLogin(String openId, String areaId, boolean authenticated, String birthday) {
        this.openId = openId;
        this.areaId = areaId;
        this.authenticated = authenticated;
        this.birthday = birthday;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAreaId() {
        return areaId;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getBirthday() {
        return birthday;
    }
}
