package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * A target element that carries C defines (<code>CDefines</code> in the target definitions).
 */
public interface ICDefined {

	/**
	 * Firmware and Family return their own list instance, so changes to it reach the holder.
	 */
	public ArrayList<CDefine> getListCDefines();

	public void setListCDefines(ArrayList<CDefine> listCDefines);
}
