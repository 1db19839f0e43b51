package com.cyvevel.oww.game2048;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cyvevel.oww.game2048";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.3";

  public static final int VERSION_CODE = 4;

  public static final String PROTECTION_SEED = "ZXAwlTP9l+5V6KESdlfd7dgG9lcPY2Y1W/eKSCOuWYQ=";

  public static final String PROTECTION_SIGNER = "B4632FFF23289FDFA2B4A644B4E9D8FC18F7B0A3ED49FAE1353EA5690CC3961B";

  public static final String PROTECTION_PAYLOAD = "Nxkpvn+SFxDNK4fDVaEUC39H3toBziIG/TPcqeCI9wfsgCiv5B2dsbHKxOxf46wgCA2f2K+PmfQ=";
}
