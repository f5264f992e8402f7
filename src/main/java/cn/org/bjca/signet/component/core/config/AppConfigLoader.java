/*
 * Reads the bundled signet_config.json asset, maps it to a CoreApiConfigBean, and writes its
 * values into ConfigUtil under fixed keys such as APP_ID and SERV_URL, where later requests read
 * them back. When the config asks for a self-signed certificate, the certificate from the assets
 * is handed to HttpClient. The random seed and the privacy-mode flag get defaults only when
 * nothing is stored yet, so a reload keeps them. Two static sets of numeric error codes are also
 * filled once at class load.
 */
package cn.org.bjca.signet.component.core.config;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.component.core.bean.params.CoreApiConfigBean;
import cn.org.bjca.signet.component.core.crypto.AssetCertReader;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.HttpClient;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.exception.SignetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * SDK配置文件加载器。
 * 从assets目录下读取signet_config.json文件，解析并存储配置信息。
 * 也包含了两组错误码集合的定义。
 */
public class AppConfigLoader
{
	public static volatile ArrayList<String> randomTypeList = new ArrayList<String>();
	public static volatile ArrayList<String> randomKeyList = new ArrayList<String>();

	public static String configFileName = "signet_config.json";
	public static boolean configLoaded = false;
	public static boolean configLoading = false;
	/**
	 * Filled in the static block below; 1207 goes into both this set and fatalErrorCodes, so a
	 * lookup in either one matches it.
	 */
	public static Set<Integer> retryErrorCodes = new HashSet<>();
	public static Set<Integer> fatalErrorCodes = new HashSet<>();

	static {
		retryErrorCodes.add(1101);
		retryErrorCodes.add(1102);
		retryErrorCodes.add(1103);
		retryErrorCodes.add(1104);
		retryErrorCodes.add(1105);
		retryErrorCodes.add(1207);

		fatalErrorCodes.add(1204);
		fatalErrorCodes.add(1205);
		fatalErrorCodes.add(1201);
		fatalErrorCodes.add(1203);
		fatalErrorCodes.add(1303);
		fatalErrorCodes.add(1304);
		fatalErrorCodes.add(1207);
	}

	/** 从assets目录加载SDK配置文件 */
	public static void loadAssetConfig(Context context) throws PkiException, SignetException
	{
		StringBuilder jsonstr = new StringBuilder();
		try {
			// Any IOException while opening or reading, including a missing asset, is rethrown as
			// a SignetException.
			InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open(configFileName));
			BufferedReader bf = new BufferedReader(inputStreamReader);
			String line;
			while ((line = bf.readLine()) != null) {
				// Lines are joined with no separator, which JSON parsing tolerates because
				// newlines between tokens are only whitespace.
				jsonstr.append(line);
			}
			bf.close();
		} catch (IOException e) {
			throw new SignetException("assets目录下配置文件缺失");
		}
		CoreApiConfigBean configbean = JsonUtil.fromJson(jsonstr.toString(), CoreApiConfigBean.class);
		ConfigUtil.setValue(context, "APP_ID", configbean.getAppId().trim());
		ConfigUtil.setValue(context, "QR_CODE_SERV_URL", configbean.getQrCodeServUrl().trim());
		ConfigUtil.setValue(context, "SERV_URL", configbean.getSignetServUrl().contains("/MSSPServer/") ? configbean.getSignetServUrl().trim() : configbean.getSignetServUrl().trim() + "/MSSPServer/");
		ConfigUtil.setValue(context, "SERV_URL_SOFT_CERT", configbean.getServUrlSoftCert().trim());
		// An absent or empty flag is stored as an empty string, which the check below treats as
		// disabled.
		ConfigUtil.setValue(context, "USE_SELF_SIGN_CERT", TextUtils.isEmpty(configbean.getUseSelfSignCert()) ? "" : configbean.getUseSelfSignCert().trim());
		// Only a case-insensitive "true" installs the asset certificate; a read failure aborts
		// loading, with the cause's message appended.
		if (!TextUtils.isEmpty(configbean.getUseSelfSignCert()) && configbean.getUseSelfSignCert().equalsIgnoreCase("true")) {
			try {
				HttpClient.setTrustedCert(AssetCertReader.readCert(context));
			} catch (Exception e) {
				throw new SignetException("assets目录下未设置可信证书" + e.getMessage());
			}
		}
		// The seed is created only when none is stored, so later loads keep the same value.
		if (TextUtils.isEmpty(ConfigUtil.getValue(context, "SEED_RANDOM"))) {
            ConfigUtil.setValue(context,"SEED_RANDOM", SignHelper.randomBase64String(32));
		}
		if (TextUtils.isEmpty(ConfigUtil.getValue(context, "SHOW_PRIVACY_MODE"))) {
			// Privacy mode defaults to "0" on first load; an existing stored value is left as it
			// is.
			ConfigUtil.setValue(context,"SHOW_PRIVACY_MODE",String.valueOf(0));
		}
	}
}
