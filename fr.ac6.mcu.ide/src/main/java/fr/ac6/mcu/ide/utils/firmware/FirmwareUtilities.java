/*
 * Resolves the firmware of a given type for a target part and its parent chain, and finds a
 * matching firmware script. getFirmware recurses up to the root, then unionFirmware merges each
 * level on the way back, so a child's non-empty fields override those inherited from its parent.
 * getFirmwareScript uses the merged firmware's script tag as the version and falls back toward the
 * root until a script is found.
 */
package fr.ac6.mcu.ide.utils.firmware;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;

import java.io.File;

public class FirmwareUtilities {

	public static boolean hasFirmware (ITargetObject target, Firmware.Type libType) {
		if(getFirmware( target, libType)!=null) return true;
		return false;
	}
	
	public static Firmware getFirmware( ITargetPart target, Firmware.Type type) {
		if(target ==null) return null;
		if(type ==null) return null;
		// At the root there is nothing to inherit, so the part's own entry is returned unmerged.
		if(target.getParent()==null) return getElementFirmware(target, type);
		else return unionFirmware(getElementFirmware(target, type), getFirmware(target.getParent(), type));
	}
	
	/**
	 * union two firmware, merging duplicate if needed
	 * @param topFirmware : the top firmware
	 * @param bottomFirmware : the fallback firmware
	 */
	private static Firmware unionFirmware(Firmware topFirmware, Firmware bottomFirmware ) {
		Firmware firmware = null;
		if(bottomFirmware!=null) {
			if((topFirmware!=null) && (topFirmware.getType().equals(bottomFirmware.getType()))) {
				// Works on a copy so the parent's firmware object is not altered; e.g. top name
				// "X" with empty release over bottom release "r1" yields name "X", release "r1".
				firmware = new Firmware(bottomFirmware); 
				/* Merge Firmware */
				if((topFirmware.getName()!=null) && !topFirmware.getName().isEmpty()){
					firmware.setName(topFirmware.getName());
				}
				if((topFirmware.getRelease()!=null) && !topFirmware.getRelease().isEmpty()){
					firmware.setRelease(topFirmware.getRelease());
				}
				if((topFirmware.getReleaseMd5()!=null) && !topFirmware.getReleaseMd5().isEmpty()){
					firmware.setReleaseMd5(topFirmware.getReleaseMd5());
				}
				if((topFirmware.getPatch()!=null) && !topFirmware.getPatch().isEmpty()){
					firmware.setPatch(topFirmware.getPatch());
				}
				if((topFirmware.getPatchMd5()!=null) && !topFirmware.getPatchMd5().isEmpty()){
					firmware.setPatchMd5(topFirmware.getPatchMd5());
				}
				if((topFirmware.getListCDefines()!=null) && (topFirmware.getListCDefines().size()>0)){
					firmware.setListCDefines(topFirmware.getListCDefines());
				}
			}else{
				// When the types differ, the bottom firmware is kept whole and the top one is
				// dropped.
				firmware = bottomFirmware;
			}
		}else {
			// With no inherited firmware, the part's own entry, possibly null, is the result.
			firmware = topFirmware;
		}
		return firmware;
	}

	private static Firmware getElementFirmware(ITargetPart target, Firmware.Type libType) {
		if(target ==null) return null;
		if(libType ==null) return null;
		// Only the first entry of the requested type counts; later duplicates are ignored.
		for(final Firmware firmware : target.getListFirmwares() ) {
			if(firmware.getType().equals(libType)) {
				return firmware;
			}
		}
		return null;
	}
	
	public static FirmwareScript getFirmwareScript(ITargetPart target, Firmware.Type libType) {
		if(target ==null) return null;
		if(libType ==null) return null;
		String version = null;
		FirmwareScript fs = null;
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		// Version stays null when no firmware resolves, and the lookups below receive that null.
		if(firmware!=null) version = firmware.getLastTag(Firmware.TagFormat.SCRIPT);
		if(target instanceof Board) {
			// Boards not marked tested first search the additional files' stm32_firmwares folder,
			// keyed by board name or, for custom or generic boards, by MCU family id.
			if(!((Board)target).isTested()) {
				/**
				 * Exclude board from test, try to get firmware carte specific
				 */
				if(!((Board)target).isCustom() && !((Board)target).isGeneric()) {
					fs = MCUFirmwarePlugin.getFirmwareScriptFrom(new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(),"stm32_firmwares"),MCUIdeResources.formattedStr(target.getName())+"_"+libType.toString(), version);
				}else {
					fs = MCUFirmwarePlugin.getFirmwareScriptFrom(new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(),"stm32_firmwares"),MCUIdeResources.formattedStr(((Board)target).getMcu().getFamilyId())+"_"+libType.toString(), version);
				}
			}
		}
		if(fs==null) fs = MCUFirmwarePlugin.getFirmwareScript(MCUIdeResources.formattedStr(target.getName())+"_"+libType.toString(), version);
		if(fs!=null) return fs;
		else return getFirmwareScript(target.getParent(), libType);
	}
	
	public static boolean firmwareScriptExists(ITargetPart target, Firmware.Type libType) {
		if(getFirmwareScript(target, libType)!=null) return true;
		return false;
	}
	
}
