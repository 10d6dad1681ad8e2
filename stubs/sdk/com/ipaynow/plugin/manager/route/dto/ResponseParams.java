// Stand-in for the Ipaynow plugin SDK's result (com.ipaynow.plugin.manager.route.dto.ResponseParams).
// respCode: "00" paid, "01" failed (errorCode tells why), "02" cancelled, "03" unknown.
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {
    public String respCode;
    public String errorCode;
    public String respMsg;
}
