/*
 * Holds one OTP entry for display. copyOtp fills this object from an SPTOtpTokenInfo and returns
 * it for chaining; it leaves id, token_format, params and isSelected as they were.
 */
package com.garvira.secid.model;

import com.garvira.sportal.secid.SPTOtpTokenInfo;

public class ExternalOtp {
	public int id = 0;
	public String uri = "";
	public String token = "";
	public String token_format = "";
	public String time_left = "";
	
	public String type = "";
	public String label = "";
	public String issuser = "";
	public String params = "";
	public String accountname = "";
	
	public boolean isSelected = false;
	
	public ExternalOtp copyOtp(SPTOtpTokenInfo otp) {
		uri = otp.otpuri;
		token = otp.token;
		// The remaining count becomes text, so a left of 30 gives "30".
		time_left = String.valueOf(otp.left);
		type = otp.type;
		label = otp.label;
		issuser = otp.issuer;
		accountname = otp.accountname;
		return this;
	}
}
