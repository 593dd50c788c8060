/*
 * Turns text replies from a lock into objects. getErrorCodeByResultStr scans a reply for failure
 * tokens and maps the first match to a numeric code and message in an NELReceiveBean.
 * resolveOpenDoorOrPierData cuts a fixed-width record out of a successful open-door or pier reply
 * and fills an NELKeyBean. parseBatValToPercentage maps a level of 1 to 9 onto a percentage. All
 * methods are static and share only the constant tokens, and each returns null when nothing usable
 * is found.
 */
package com.renrivo.labs.vianslock.VendorProtocol.Cryptography;

import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELReceiveBean;
import com.renrivo.loggerInterface.LogData;

/**
 * 解析NEW协议收到的key数据，包含开门指令回复的数据和接桩指令回复的数据
 */
public class ViansLockDecryption {

    public static final String ClientType_IOS = "1";

    public static final String ClientType_PRIVATE_KEY = "!@#$%^&*()_+{}|:?><";

    /**
     * Both NFC tokens end in "FAIL", so they are tested before the generic FAIL check would
     * swallow them.
     */
    public static final String NFC_CARD_ADD_ERROR = "2NFCPAIRFAIL";
    public static final String NFC_CARD_ADD_FULL = "1NFCPAIRFAIL";

    /**
     * 其他错误
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_FAIL = "FAIL";
    /**
     * 非管理员
     */
    public static final String FLAGA_CONNECT_NO_ADMIN = "FAILX";

    /**
     * Maps to code 5001, the same code and message as FAILELSE.
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_PWD_ERROR_FAIL = "FAILS";
    /**
     * 由于房间密码未清除，故命令失败
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_CLEAN_FAIL = "FAILA";
    /**
     * 房间已上栓，命令无效
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_LOCKED_FAIL = "FAILM";
    /**
     * 房间权限已被禁用，命令无效
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_DISABLE_FAIL = "FAILD";
    /**
     * 命令按键未开启
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_PIER_FULL_FAIK = "FAILK";
    /**
     * 房间内存已满，不可再接桩
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_PIER_FULL_FAIL = "FAILF";
    /**
     * 密码错误，错误编码 5001。
     */
    public static final String FLAGA_CONNECT_OPEN_DOOR_PWD_CLEAN_ERROR_FAIL = "FAILELSE";

    /**
     * 功能错误，锁暂不支持此功能
     */
    public static final String FLAGA_FUNCTION_TEMP_UNSUPPORT = "FAILU";



    /**
     * ID_PIER_UNSET_ADMIN is the fixed prefix of the index string built for open-door replies.
     */
    public static final String ID_PIER_SET_ADMIN = "01";
    /**
     * 未接桩
     */
    public static final String ID_PIER_UNSET_ADMIN = "00";

    public static final String KYE_SUER_ENABLE = "1";
    /**
     * 用户禁用
     */
    public static final String KYE_SUER_DISABLE = "00";

    /**
     * 手动开锁
     */
    public static final int ID_OPEN_TYPE_MANUAL = 0;

    /**
     * 自动开锁
     */
    public static final int ID_OPEN_TYPE_AUTO = 1;

    /**
     * Used as the log tag for every warning written by resolveOpenDoorOrPierData.
     */
    private static final String TAG = ViansLockDecryption.class.getSimpleName();

    // 本地错误信息表示
    public static final String OPERATION_TOTAL_SUCCESS_MESSAGE = "errorMessage_Total_Success";
    public static final String OPERATION_SUCCESS_MESSAGE = "errorMessage_Success";
    public static final String OPERATION_FAIL_MESSAGE = "errorMessage_Fail";
    public static final String OPERATION_TOTAL_FAIL_MESSAGE = "errorMessage_Total_Fail";


    /**
     * Maps 1..9 linearly down from 100 to 20 in steps of 10. For example, 1 gives (11-1)*10 = 100,
     * 3 gives 80 and 9 gives 20. Null, 0, 10 or any other value outside the range gives null.
     */
    public static Integer parseBatValToPercentage(Integer bV) {
        if (bV == null) {
            return null;
        }
        if (bV >= 1 && bV <= 9) {
            return (11 - bV) * 10;
        } else {
            return null;
        }
    }

    /**
     * 根据感应数据返回的字符串解析错误码
     */
    public static NELReceiveBean getErrorCodeByResultStr(String resultStr) {
        if (resultStr == null) {
            return null;
        }

        // Upper-casing makes every token match case-insensitive, so "faild" is treated like
        // "FAILD".
        resultStr = resultStr.toUpperCase();
        boolean containNfcFail = resultStr.contains(NFC_CARD_ADD_ERROR);
        boolean nfcCardFull = resultStr.contains(NFC_CARD_ADD_FULL);
        // All flags are computed up front, but only the first true one in the order below decides
        // the result.
        boolean containPassWordFailSs = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_PWD_CLEAN_ERROR_FAIL);
        boolean containPassWordFail = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_PWD_ERROR_FAIL);
        boolean containClean = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_CLEAN_FAIL);
        boolean containDoorLocked = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_LOCKED_FAIL);
        boolean containDoorDisable = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_DISABLE_FAIL);
        boolean containPierFullFail = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_PIER_FULL_FAIL);
        // Every FAILx token and both NFC tokens contain "FAIL", so this flag is true for all of
        // them; its branch must stay last.
        boolean containOther = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_FAIL);
        boolean containPierFullFailK = resultStr.contains(FLAGA_CONNECT_OPEN_DOOR_PIER_FULL_FAIK);
        boolean containControlNotOpen = resultStr.contains(FLAGA_CONNECT_NO_ADMIN);
        boolean containIllegalFunction = resultStr.contains(FLAGA_FUNCTION_TEMP_UNSUPPORT);


        // The order of these checks is the priority. For example, "2NFCPAIRFAIL" also contains
        // "FAIL", but it returns 7511 here before the generic branch is reached.
        if (containNfcFail) {
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(7511);
            errorBean.setErrorMessage("NFC_CARD_ADD_ERROR");
            return errorBean;
        }
        if (nfcCardFull) {
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(7512);
            errorBean.setErrorMessage("NFC_CARD_ADD_FULL");
            return errorBean;
        }
        if (containPassWordFailSs) {  //密码错误
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5001);
            errorBean.setErrorMessage("PasswordError");
            return errorBean;
        }
        if (containPassWordFail) {  //密码错误
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5001);
            errorBean.setErrorMessage("PasswordError");
            return errorBean;
        }
        if (containClean) { //FAILA：房间未清除
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5002);
            errorBean.setErrorMessage("UserCleaning");
            return errorBean;
        }
        if (containDoorLocked) { //FAILM：房间已上栓
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5003);
            errorBean.setErrorMessage("RoomLocked");
            return errorBean;
        }
        if (containDoorDisable) {  // FAILD：房间用户不可用
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5004);
            errorBean.setErrorMessage("UserUnable");
            return errorBean;
        }
        // FAILF and the generic FAIL both yield code 6001; only the message tells them apart.
        if (containPierFullFail) {  //FAILF：房间内存已满
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(6001);
            errorBean.setErrorMessage("PiarFull");
            return errorBean;
        }

        if (containPierFullFailK) {  //FAILK：命令按键未开启
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(6002);
            errorBean.setErrorMessage("NO_button_error");
            return errorBean;
        }

        if (containControlNotOpen) {  //FAILX：非管理员
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(5006);
            errorBean.setErrorMessage("not_admin");
            return errorBean;
        }

        if (containIllegalFunction) {  //FAILU：该功能临时无效
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(3010);
            errorBean.setErrorMessage("temp_unsupport");
            return errorBean;
        }

        if (containOther) {  //FAIL：其他错误
            NELReceiveBean errorBean = new NELReceiveBean();
            errorBean.setErrorCode(6001);
            errorBean.setErrorMessage("ReciverDataError");
            return errorBean;
        }
        // Null means no failure token was found. This covers success replies and any unrelated
        // text.
        return null;
    }

    /**
     * 获取锁返回的keyData参数,并组装成NELKeyBean
     */
    public static NELKeyBean resolveOpenDoorOrPierData(String recMsg, boolean isPier, String cUid) {
        String vDataStr = null; // [门禁数据最后标志前, "@@@"后]的数据段
        NELKeyBean tempKeyBean = null;
        try {
            // 61 characters is the minimum total reply length accepted for either kind of reply.
            if (recMsg.length() < 61){
                return null;
            }
            String[] vDataArray;
            // Pier replies are split on "SUCC" and open-door replies on "PSUCC". The first piece
            // holds the record, and any second piece supplies the trailing identifier.
            if (isPier){
                if (!recMsg.contains("SUCC")){
                    return null;
                }
                vDataArray = ProtocolUtil.splitLikeObjectiveC(recMsg, "SUCC");
            }else {
                if (!recMsg.contains("PSUCC")){
                    return null;
                }
                vDataArray = ProtocolUtil.splitLikeObjectiveC(recMsg, "PSUCC");
            }
            vDataStr = vDataArray[0];

            if (!isPier) {
                // Open-door records are exactly 56 characters: chipId(24), batV(1),
                // secretTimeout(2), then the fields read below.
                if (vDataStr.length() < 56) {
                    return null;
                }

                // chipId(24) + batV(1) + secretTimeout(2) + ...
                int indexOfSplitMark = vDataStr.lastIndexOf("@@@");
                // With a "@@@" marker, the 56 characters right after the last marker are taken,
                // and at least 56 must follow it. Without the marker, the last 56 characters of
                // the piece are taken.
                if (indexOfSplitMark >= 0) {
                    if (vDataStr.length() - (indexOfSplitMark + 3) < 56) {
                        return null;
                    }
                    vDataStr = ProtocolUtil.substringWithRange(vDataStr, indexOfSplitMark + 3, 56);
                } else {
                    vDataStr = ProtocolUtil.substringWithRange(vDataStr, vDataStr.length() - 56, 56);
                }

            } else {
                // Pier records take the 62 characters that start 63 from the end of the piece,
                // leaving its final character out.
                if ( vDataStr.length() < 63) {
                    return null;
                }
                vDataStr.length();
                if (vDataStr.length() >= 63) {
                    vDataStr = ProtocolUtil.substringWithRange(vDataStr, vDataStr.length() - 63, 62);
                }
            }

            // 27 characters are the minimum needed for chipId, batV and secretTimeout at offsets
            // 0, 24 and 25.
            if (vDataStr.length() < 27) {
                return null;
            }
            String chipId = ProtocolUtil.substringWithRange(vDataStr, 0, 24);
            String batV = ProtocolUtil.substringWithRange(vDataStr, 24, 1);

            String secretTimeout = ProtocolUtil.substringWithRange(vDataStr, 25, 2);

            Integer secretTimeoutInt = null;
            // A parse failure only logs a warning and leaves the timeout null; the bean is still
            // built.
            try {
                secretTimeoutInt = ProtocolUtil.toHex(secretTimeout);
            } catch (Exception e) {
                LogData logData = new LogData();
                logData.add("secretTimeout", secretTimeout);
                logData.add("recMsg", recMsg);
                logData.add("isPier", isPier);
                logData.add("cUid", cUid);
                LogUtil.Companion.w(TAG, "invalid secretTimeout received", logData);
            }

            // 构造NELKeyBean
            if (!isPier) {
                tempKeyBean = new NELKeyBean();

                // The index is "00", then the character at 27, then the three at 53..55. For
                // example, 'x' and "abc" give "00xabc". Each part is added only if the record
                // reaches that offset.
                String identifier = ID_PIER_UNSET_ADMIN;
                if (vDataStr.length() >= 28) {
                    identifier += ProtocolUtil.substringWithRange(vDataStr, 27, 1);
                }

                if (vDataStr.length() >= 56) {
                    identifier += ProtocolUtil.substringWithRange(vDataStr, 53, 3);
                }


                tempKeyBean.setIndexString(identifier);


                if (vDataStr.length() >= 62) {
                    tempKeyBean.setKeyPwd(ProtocolUtil.substringWithRange(vDataStr, 56, 6));
                }
                // Open-door keys always start with feature flag and immediate set to 0; pier beans
                // leave them untouched.
                tempKeyBean.setFeatureFlag(0);
                tempKeyBean.setImmediate(0);
            } else {
                tempKeyBean = new NELKeyBean();
            }


            String keyDisable;
            // The character at offset 28 becomes the key category.
            if (vDataStr.length() >= 29) {
                keyDisable = ProtocolUtil.substringWithRange(vDataStr, 28, 1);
                tempKeyBean.setKeyCate(keyDisable);
            }

            // Characters 29..52 are the issuer's id. The key is marked admin only when that id
            // equals cUid, and a null cUid always gives false.
            if (vDataStr.length() >= 53) {
                String empowereUid = ProtocolUtil.substringWithRange(vDataStr, 29, 24);
                tempKeyBean.setEmpowerId(empowereUid);
                if (cUid != null) {
                    if (empowereUid.equals(cUid)) {
                        tempKeyBean.setAdmin(true);  // 是发钥匙方即管理员
                    } else {
                        tempKeyBean.setAdmin(false);
                    }
                } else {
                    tempKeyBean.setAdmin(false);
                }

            }

            // The identifier is the last three characters of the piece after the success marker,
            // for example "...A7F" gives "A7F". It falls back to "-1" when that piece is missing
            // or shorter than 3 characters.
            if (vDataArray != null && vDataArray.length >= 2) {
                String identifier = vDataArray[1];
                if (identifier != null && !identifier.equals("") && identifier.length() >= 3) {
                    identifier = ProtocolUtil.substringWithRange(identifier, identifier.length() - 3, 3);
                    tempKeyBean.setIdentifier(identifier);
                } else {
                    tempKeyBean.setIdentifier("-1");
                }

            } else {
                tempKeyBean.setIdentifier("-1");
            }


            tempKeyBean.setKeyUid(cUid);
            tempKeyBean.setChipId(chipId);
            try {
                // batV is one character, so a digit gives 0..9. Anything else logs a warning and
                // leaves the battery value unset.
                tempKeyBean.setKeyBatV(Integer.parseInt(batV));
            } catch (Exception e){
                LogData logData = new LogData();
                logData.add("batV", batV);
                logData.add("recMsg", recMsg);
                logData.add("isPier", isPier);
                logData.add("cUid", cUid);
                LogUtil.Companion.w(TAG, "invalid battery value received", logData);
            }

            // Both authorization counts take the same parsed timeout, which is null if parsing
            // failed above.
            tempKeyBean.setAuthorizationTimes(secretTimeoutInt);
            tempKeyBean.setLockAuthorizationTimes(secretTimeoutInt);

            // Pier keys are fixed to manual opening and get the placeholder name "--:--".
            if (isPier) {
                tempKeyBean.setOpenTypeMode(ID_OPEN_TYPE_MANUAL);
                tempKeyBean.setKeyName("--:--");
            }
        } catch (Exception e) {
            LogData logData = new LogData();
            logData.add("tempKeyBean", tempKeyBean);
            logData.add("vDataStr", vDataStr);
            logData.add("recMsg", recMsg);
            logData.add("isPier", isPier);
            logData.add("cUid", cUid);
            LogUtil.Companion.w(TAG, e, "failed to resolveOpenDoorOrPierData", logData);
            return null;
        }
        return tempKeyBean;
    }

}
