/*
 * Immutable role report whose package-private final fields are read directly by
 * SuperPlatform.collectData, which sends dataType as its decimal string, for example 2 as "2".
 */
package cn.mibetia.supersdk.open;

import java.util.Map;

/**
 * A role report. dataType: 1 role login, 2 role create, 3 role level-up, 4 role exit.
 */
public class CollectInfo {
    final int dataType;
    final String serverId;
    final String serverName;
    final String roleId;
    final String roleName;
    final int roleLevel;
    final String extend;

    /**
     * dataType is stored as given; nothing here checks it against the 1 to 4 codes listed above.
     */
    public CollectInfo(int dataType, String serverId, String serverName, String roleId, String roleName,
            int roleLevel, String extend, Map<String, String> extras) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.extend = extend;
    }
}
