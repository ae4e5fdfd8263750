/*
 * Turns one scan result into a displayable risk entry. The entry holds the file path and, when the
 * result has app info, the installed flag and package name, along with the numeric risk class and
 * its label. It also holds a styled line built from the label, the trojan name and the path.
 * getRiskClassText is the shared mapping from class code to label.
 */
package com.garvira.secid.safe;

import android.text.Html;
import android.text.TextUtils;

import com.qihoo.security.services.ScanResult;
import com.garvira.comm.entry.SPApkInfo;

public class VirusInfo extends SPApkInfo {
	/**
	 * 展示内容：风险等级描述、木马名及路径
	 */
	public CharSequence content;

	/**
	 * 已被清理
	 */
	public boolean cleaned = false;
	/**
	 * 风险等级
	 */
	public int riskClass = 0;

	/**
	 * 风险等级描述
	 */
	public String riskString = "";

	public VirusInfo(ScanResult sr) {
		this.apkpath = sr.fileInfo.filePath;
		this.riskClass = sr.riskClass;
		riskString = getRiskClassText(riskClass);

		if (sr.fileInfo.apkInfo != null) {
			this.installed = sr.fileInfo.apkInfo.isInstalled;
			this.pkgname = sr.fileInfo.apkInfo.packageName;
		}

		// Builds "[label]name<br>path" and renders it with Html.fromHtml so the path sits on a
		// second line; e.g. class 800 with no trojan name and path /a.apk gives [木马] above /a.apk.
		final StringBuilder sb = new StringBuilder();
		sb.append("[").append(riskString).append("]");
		if (!TextUtils.isEmpty(sr.fileInfo.trojanName)) {
			sb.append(sr.fileInfo.trojanName);
		}
		sb.append("<br>").append(apkpath);
		content = Html.fromHtml(sb.toString());
	}

	/**
	 * Codes not listed, including 0, return null, which the constructor's StringBuilder writes as
	 * "null".
	 */
	public static String getRiskClassText(int riskClass) {

		String riskString = null;

		switch (riskClass) {
		case 800:
			riskString = "木马";
			break;
		case 700:
			riskString = "高危";
			break;
		case 600:
			riskString = "危险";
			break;
		case 500:
			riskString = "被篡改";
			break;
		case 400:
			riskString = "被病毒感染";
			break;
		case 300:
			riskString = "被木马利用的无辜软件";
			break;
		case 200:
			riskString = "自启动后门";
			break;
		case 101:
			riskString = "广告插件";
			break;
		case 100:
			riskString = "谨慎使用";
			break;
		case 1:
			riskString = "未知";
			break;

		}
		return riskString;
	}

}
