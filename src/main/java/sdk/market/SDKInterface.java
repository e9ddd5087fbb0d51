package sdk.market;

import comm.table.DeserialTable;
import comm.table.SerialTable;

/**
 * What a market's SDK offers to Lua. Each request carries its table and the id of the Lua handler
 * that hears the answer.
 */
public interface SDKInterface {

	void registerCallFunc(int onLuaCallback);

	void unregisterCallFunc();

	void callbackLua(SerialTable table);

	void init(DeserialTable params, int onLuaCallback);

	void logIn(DeserialTable params, int onLuaCallback);

	void reserve(DeserialTable params, int onLuaReserveFunc);

	void logOut(DeserialTable params, int onLuaCallback);

	void enterPlatform(DeserialTable params, int onLuaCallback);

	void payForProduct(DeserialTable params, int onLuaCallback);
}
