/*
 * Maps numeric error codes to user-facing messages in Chinese or English. The first getError call
 * picks the language through LocaleUtil.isEnglish() and fills the shared ErrCode table through
 * init or initEn; every later call only looks codes up in that table. Codes are masked to their
 * low 28 bits before lookup. Unknown codes get a generated message that includes the hex code, and
 * withErrorCode can prefix any result with the code itself. Both loaders replace a few entries
 * with extended text when TokenApplication.isOemBfgy() returns true.
 */
package com.garvira.secid;

import android.util.SparseArray;

import com.garvira.secid.utils.LocaleUtil;

import java.util.Locale;

/**
 *  错误代码库<br>
 *  根据错误号取错误字符串
 */
public class ErrorBox {

    /**
     * Suffix appended only in the OEM branch of init and initEn; it starts with a <br/> tag and
     * uses more of them between its entries, so every message it extends carries that markup as
     * well.
     */
    private static final String BFGY_PHONE_NUMBER = "<br/>示例单位一 10000001 10000000001<br/>示例单位二 10000002<br/>示例单位三 10000003<br/>示例单位四 10000004<br/>示例单位五 10000005";
    /**
     * Set once, when the table is first loaded, and then also used to pick the unknown-code text,
     * so a later locale change alters neither the table nor the fallback message within the same
     * process.
     */
    private static boolean isEnglish = false;
    /**
     * Keyed by the masked code and empty until the first getError call; its size doubles as the
     * has-been-loaded flag. Being static, one table serves the whole process.
     */
    private static SparseArray<String> ErrCode = new SparseArray<>();

    /**
     * 根据错误号获取错误信息
     * @param errCode 错误号码
     * @return 错误信息，错误号小于1时返回空串
     */
    public synchronized static String getError(int errCode) {
        // Rejects zero and every negative value, so a code with the top bit set, such as
        // 0x80000001, returns an empty string before the mask below is ever applied.
        if (errCode < 0x00000001) return "";

        // 首次调用时按当前语言加载错误表
        if (ErrCode.size() < 1) {
            // The method is synchronized on the class, so two first callers cannot both load the
            // table; the language chosen here holds for every later call.
            isEnglish = LocaleUtil.isEnglish();
            if (!isEnglish) {
                init();
            } else {
                initEn();
            }
        }

        // Clears the top four bits so flagged variants reach the same entry: 0x11000406 and
        // 0x01000406 both become 0x01000406. Every key in both tables already has a zero top
        // nibble.
        errCode = errCode & 0x0FFFFFFF;
        // SparseArray.get returns null for a missing key, which selects the fallback text below.
        String errStr = ErrCode.get(errCode);
        if (!isEnglish) {
            if (errStr == null) {
                // Integer.toHexString drops leading zeros, so an unlisted code 0x01000499 appears
                // as [1000499], while the optional prefix below shows it as [01000499].
                errStr = "未知错误号[" + Integer.toHexString(errCode) + "], 请联系管理员.";
            }
        } else if (errStr == null) {
            errStr = "Unknown error number [" + Integer.toHexString(errCode) + "], please contact the administrator.";
        }
        // With withErrorCode set and the English table loaded, code 0x01000406 yields "[01000406]
        // User name or password is wrong". Locale.ENGLISH keeps the hex digits ASCII whatever the
        // device locale, and the prefix shows the masked code, not the value passed in.
        return withErrorCode ? String.format(Locale.ENGLISH, "[%08X] ", errCode) + errStr : errStr;
    }
    /**
     * Public flag read on every call; changing it affects later lookups without reloading the
     * table.
     */
    public static boolean withErrorCode = false;

    /**
     * Fills the Chinese table; called only from getError while the class lock is held.
     * SparseArray.put replaces an existing key, so a later put for the same code wins over an
     * earlier one.
     */
    private static void init(){
        ErrCode.put(0x02000451, "需要扫描病毒");
        ErrCode.put(0x02000452, "有病毒,杀毒后请重新登录!");
        ErrCode.put(0x02000453, "此用户绑定的终端数超过允许值");
        ErrCode.put(0x02000454, "禁止动态口令");
        ErrCode.put(0x02000455, "最大Token限制");
        ErrCode.put(0x0200042E, "账号被禁用");
        ErrCode.put(0x0200042F, "无效的用户");
        ErrCode.put(0x02000411, "用户被锁定");
        // 0x02000404, 0x01000404 and 0x0100040F all map to the same session-expired text; several
        // other codes below also share wording while keeping separate keys.
        ErrCode.put(0x02000404, "会话已过期，请重新登录");
        ErrCode.put(0x02000402, "认证服务器不可达");
        ErrCode.put(0x01000401, "配置错误，请联系管理员");
        ErrCode.put(0x01000402, "服务未开启，请联系管理员");
        ErrCode.put(0x01000403, "获取用户数据失败，请重新登录");
        ErrCode.put(0x01000404, "会话已过期，请重新登录");
        ErrCode.put(0x01000405, "服务器错误，请稍后重试");
        ErrCode.put(0x01000406, "用户名或密码错误");
        ErrCode.put(0x01000407, "Root设备禁止访问");
        ErrCode.put(0x01000408, "登录流程错误");
        ErrCode.put(0x01000409, "发现病毒，请杀毒后重新登录");
        ErrCode.put(0x0100040A, "网关发送短信验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040B, "网关发送邮箱验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040C, "短信验证码错误或失效");
        ErrCode.put(0x0100040D, "邮箱验证码错误或失效");
        ErrCode.put(0x0100040E, "设备绑定失败");
        ErrCode.put(0x0100040F, "会话已过期，请重新登录");
        ErrCode.put(0x01000410,"认证服务器不可达");
        ErrCode.put(0x01000411, "设备绑定失败");
        ErrCode.put(0x01000412, "当前终端被管理员注销，请重新登录");
        ErrCode.put(0x01000413, "当前终端被管理员禁用，请联系管理员");
        ErrCode.put(0x01000414, "备份服务关闭");

        ErrCode.put(0x01000416, "无效二维码");
        ErrCode.put(0x01000418, "无效二维码");
        ErrCode.put(0x01000419, "二维码超时");
        ErrCode.put(0x0100041A, "无效验证码");
        ErrCode.put(0x0100041B, "无效验证码");
        ErrCode.put(0x0100041C, "密码强度太低");
        ErrCode.put(0x0100041D, "密码错误");
        ErrCode.put(0x0100041E, "新旧密码相同");
        ErrCode.put(0x0100041F, "禁止修改密码");
        ErrCode.put(0x01000420, "设备数绑定达上限，请先在原设备的ID设置-设备管理中解绑");
        ErrCode.put(0x01000421, "许可使用数已达上限");
        ErrCode.put(0x01000422, "账号被锁定，请联系管理员");
        ErrCode.put(0x01000423, "账号被禁用，请联系管理员");
        ErrCode.put(0x01000424, "不允许从当前网络登录，请切换接入网络再尝试");

        ErrCode.put(0x01000425, "验证旧密码失败");
        ErrCode.put(0x01000426, "未配置有效手机号码，请联系管理员");
        ErrCode.put(0x01000427, "未配置有效邮箱地址，请联系管理员");

        ErrCode.put(0x01000431, "用户名不存在");
        ErrCode.put(0x01000437, "用户许可使用数已达上限");
        ErrCode.put(0x01000438, "应用的动态口令服务未开启，请联系管理员");
        ErrCode.put(0x01000439, "应用的二维码服务未开启，请联系管理员");
        ErrCode.put(0x0100043a, "应用的安全令牌服务未开启，请联系管理员");
        ErrCode.put(0x0100043b, "未授权访问该应用，请联系管理员");
        ErrCode.put(0x01000441, "许可已过期，请联系管理员");
        ErrCode.put(0x01000444, "非常用设备");
        ErrCode.put(0x01000445, "令牌已过期");
        ErrCode.put(0x01000446, "非常用设备，请去柜台办理");
        ErrCode.put(0x01000447, "无效的推送请求");
        ErrCode.put(0x01000448, "推送请求已超时");
        ErrCode.put(0x01000450, "推送请求已被处理");
        ErrCode.put(0x01000452, "解绑设备失败");
        ErrCode.put(0x01000456, "蓝信验证失败");
        ErrCode.put(0x01000457, "蓝信验证超时");
        ErrCode.put(0x01000458, "蓝信验证失效，请重新登录");
        ErrCode.put(0x01000459, "获取蓝信验证码出错");
        ErrCode.put(0x01000460, "密码错误");
        ErrCode.put(0x01000461, "找回密码功能未开启");

        // Any positive input whose low 28 bits are all ones, from 0x0FFFFFFF up to 0x7FFFFFFF,
        // masks to this key; -1 never reaches it because the guard in getError returns an empty
        // string first.
        ErrCode.put(0x0FFFFFFF, "网络连接失败");

        // OEM 定制版本在部分错误信息后附加联系电话
        if (TokenApplication.isOemBfgy()) {
            // These six puts must come after the base entries above, because they replace existing
            // keys rather than add new ones; moving the block earlier would let the plain text
            // overwrite the extended text.
            ErrCode.put(0x01000406, "用户名或密码错误，请联系管理员" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x0100040A, "网关发送短信验证码失败，请稍后再试或联系管理员" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x0100041D, "密码错误，请联系管理员" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000422, "账号被锁定，请联系管理员" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000426, "未配置有效手机号码，请联系管理员" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000431, "用户名不存在，请联系管理员" + BFGY_PHONE_NUMBER);
        }

        // Placed after the OEM block, but no other put uses this key, so its position does not
        // change the result.
        ErrCode.put(0x0100048F, "认证服务器不匹配，请切换认证服务器");
    }

    /**
     * English counterpart of init, putting the same set of keys, including 0x0FFFFFFF and the OEM
     * overrides, so lookups behave the same apart from the text. A key added to only one loader
     * falls to the unknown-code message when the other language is active.
     */
    private static void initEn() {
        ErrCode.put(0x02000451, "Need to scan for viruses");
        ErrCode.put(0x02000452, "There is a virus, please log in again after disinfection!");
        ErrCode.put(0x02000453, "The number of terminals bound to this user exceeds the allowable value");
        ErrCode.put(0x02000454, "Dynamic password prohibited");
        ErrCode.put(0x02000455, "Maximum Token Limit");
        ErrCode.put(0x0200042E, "Account is disabled");
        ErrCode.put(0x0200042F, "Invalid User");
        ErrCode.put(0x02000411, "User is locked");
        ErrCode.put(0x02000404, "The session has expired, please log in again");
        ErrCode.put(0x02000402, "Authentication server is unreachable");
        ErrCode.put(0x01000401, "Configuration error, please contact the administrator");
        ErrCode.put(0x01000402, "The service is not turned on, please contact the administrator");
        ErrCode.put(0x01000403, "Failed to obtain user data, please log in again");
        ErrCode.put(0x01000404, "The session has expired, please log in again");
        ErrCode.put(0x01000405, "Server error, please try again later");
        ErrCode.put(0x01000406, "User name or password is wrong");
        ErrCode.put(0x01000407, "Root device access is prohibited");
        ErrCode.put(0x01000408, "Login process error");
        ErrCode.put(0x01000409, "A virus is found, please log in after disinfecting the virus");
        ErrCode.put(0x0100040A, "The gateway failed to send the SMS verification code, please try again later or contact the administrator");
        ErrCode.put(0x0100040B, "The gateway failed to send the email verification code, please try again later or contact the administrator");
        ErrCode.put(0x0100040C, "SMS verification code error or invalid");
        ErrCode.put(0x0100040D, "Email verification code is wrong or invalid");
        ErrCode.put(0x0100040E, "Device binding failed");
        ErrCode.put(0x0100040F, "The session has expired, please log in again");
        ErrCode.put(0x01000410, "Authentication server is unreachable");
        ErrCode.put(0x01000411, "Device binding failed");
        ErrCode.put(0x01000412, "The current terminal is logged out by the administrator, please log in again");
        ErrCode.put(0x01000413, "The current terminal is disabled by the administrator, please contact the administrator");
        ErrCode.put(0x01000414, "Backup Service Closed");

        ErrCode.put(0x01000416, "Invalid QR Code");
        ErrCode.put(0x01000418, "Invalid QR Code");
        ErrCode.put(0x01000419, "QR code timeout");
        ErrCode.put(0x0100041A, "Invalid Verification Code");
        ErrCode.put(0x0100041B, "Invalid Verification Code");
        ErrCode.put(0x0100041C, "The password strength is too low");
        ErrCode.put(0x0100041D, "Password error");
        ErrCode.put(0x0100041E, "The old and new passwords are the same");
        ErrCode.put(0x0100041F, "Password modification is prohibited");
        ErrCode.put(0x01000420, "The number of device bindings has reached the upper limit, please unbind in the ID setting of the original device");
        ErrCode.put(0x01000421, "The number of licenses has reached the upper limit");
        ErrCode.put(0x01000422, "The account is locked, please contact the administrator");
        ErrCode.put(0x01000423, "The account is disabled, please contact the administrator");
        ErrCode.put(0x01000424, "Login from the current network is not allowed, please switch to the network and try again");

        ErrCode.put(0x01000425, "Failed to verify the old password");
        ErrCode.put(0x01000426, "A valid mobile phone number is not configured, please contact the administrator");
        ErrCode.put(0x01000427, "A valid email address is not configured, please contact the administrator");

        ErrCode.put(0x01000431, "Username does not exist");
        ErrCode.put(0x01000437, "The number of user licenses has reached the upper limit");
        ErrCode.put(0x01000438, "The dynamic password service of the application is not turned on, please contact the administrator");
        ErrCode.put(0x01000439, "The QR code service of the application is not turned on, please contact the administrator");
        ErrCode.put(0x0100043a, "The security token service of the application is not enabled, please contact the administrator");
        ErrCode.put(0x0100043b, "Unauthorized access to this application, please contact the administrator");
        ErrCode.put(0x01000441, "The license has expired, please contact the administrator");
        ErrCode.put(0x01000444, "Unusually Used Equipment");
        ErrCode.put(0x01000445, "Token has expired");
        ErrCode.put(0x01000446, "Unusual equipment, please go to the counter to apply");
        ErrCode.put(0x01000447, "Invalid Push Request");
        ErrCode.put(0x01000448, "Push request has timed out");
        ErrCode.put(0x01000450, "Push request has been processed");
        ErrCode.put(0x01000452, "Failed to unbind the device");
        ErrCode.put(0x01000456, "Lanxin verification failed");
        ErrCode.put(0x01000457, "Lanxin verification timeout");
        ErrCode.put(0x01000458, "Lanxin verification is invalid, please log in again");
        ErrCode.put(0x01000459, "Error obtaining Lanxin verification code");
        ErrCode.put(0x01000460, "Wrong password");
        ErrCode.put(0x01000461, "The password retrieval function is not enabled");

        ErrCode.put(0x0FFFFFFF, "Network connection failed");

        // Same ordering rule as in init: this block has to run after the base English entries it
        // replaces, or the plain wording would remain.
        if (TokenApplication.isOemBfgy()) {
            ErrCode.put(0x01000406, "The user name or password is wrong, please contact the administrator" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x0100040A, "The gateway failed to send SMS verification code, please try again later or contact the administrator" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x0100041D, "The password is wrong, please contact the administrator" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000422, "The account is locked, please contact the administrator" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000426, "A valid mobile phone number is not configured, please contact the administrator" + BFGY_PHONE_NUMBER);
            ErrCode.put(0x01000431, "Username does not exist, please contact the administrator" + BFGY_PHONE_NUMBER);
        }

        // Added last, like its Chinese twin; no other put shares this key.
        ErrCode.put(0x0100048F, "Authentication server does not match, please switch authentication server");
    }
}
