package com.fan.sdk.util;

import java.util.Observable;

/**
 * Stand-in for the FanSDK sign-in service (not rebuilt here): the sign-in result and the
 * Observable that hands it to the registered observers.
 */
public class LoginOberser {

	public static class LoginResult {
		private final Account account;
		private final String errorMsg;

		public LoginResult(Account account, String errorMsg) {
			this.account = account;
			this.errorMsg = errorMsg;
		}

		public boolean isLoginSuccess() {
			return account != null;
		}

		public Account getLoginAccount() {
			return account;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		@Override
		public String toString() {
			return isLoginSuccess() ? account.toString() : "LoginResult[error=" + errorMsg + "]";
		}
	}

	public static class LoginResultNotify extends Observable {
		void notifyResult(LoginResult result) {
			setChanged();
			notifyObservers(result);
		}
	}
}
