package com.belmera.cloud;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.ui.GameGestures;

/** The stream screen. */
public class Game extends AppCompatActivity implements GameGestures {
    public static final String EXTRA_HOST = "Host";
    public static final String EXTRA_PORT = "Port";
    public static final String EXTRA_HTTPS_PORT = "HttpsPort";
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_APP_ID = "AppId";
    public static final String EXTRA_APP_HDR = "HDR";
    public static final String EXTRA_UNIQUEID = "UniqueId";
    public static final String EXTRA_PC_UUID = "UUID";
    public static final String EXTRA_PC_NAME = "PcName";
    public static final String EXTRA_SERVER_CERT = "ServerCert";
    public static final String EXTRA_IS_SPECIAL_USER = "IS_SPECIAL_USER";
}
