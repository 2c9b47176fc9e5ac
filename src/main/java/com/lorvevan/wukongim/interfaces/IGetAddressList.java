/*
 * Callback contract that supplies WkAddr candidates and is told the index of the winning one.
 */
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.message.WkAddr;

import java.util.List;

public interface IGetAddressList {
    List<WkAddr> getAddressList();

    void onAddressWinner(int index);
}
