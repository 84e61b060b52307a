/*
 * Stand-in for the strongSwan VPN library's VpnProfile, written from this project's calls only:
 * the settings of one VPN connection.
 */
package org.strongswan.android.data;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    private String name;
    private String gateway;
    private String username;
    private String password;
    private String localId;
    private String certificateAlias;
    private String userCertificateAlias;
    private int splitTunneling;
    private VpnType vpnType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public String getUserCertificateAlias() {
        return userCertificateAlias;
    }

    public void setUserCertificateAlias(String userCertificateAlias) {
        this.userCertificateAlias = userCertificateAlias;
    }

    public void setSplitTunneling(int splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }
}
