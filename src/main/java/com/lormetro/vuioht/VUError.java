/*
 * Mutable holder for an error code and message; toString renders code 5 with msg "timeout" as
 * VUError{ code:5, msg:timeout }.
 */
package com.lormetro.vuioht;

public class VUError {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "VUError{ code:"+code+", msg:"+msg+" }";
    }
}
