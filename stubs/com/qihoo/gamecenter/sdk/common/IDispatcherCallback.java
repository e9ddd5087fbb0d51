/* Stand-in for the 360 game-centre SDK's callback type (a sign-in and billing service is not rebuilt). */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
