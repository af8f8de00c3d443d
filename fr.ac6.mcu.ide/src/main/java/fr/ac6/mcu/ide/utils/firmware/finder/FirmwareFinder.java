package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.properties.MCUFirmwareInstallPreferencePage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class which allows to obtain the local directory of a given firmware
 * for a target object.
 */
public abstract class FirmwareFinder {
	
	protected ITargetObject target = null;
	protected Firmware.Type libType = null;
    protected List<String> searchPathList = new ArrayList<String>();
    /* The result of firmware search */
    protected boolean isUpToDate;
    protected java.nio.file.Path localDirectory;
    
    private IFirmwareFinderMonitorAdapter applicationMonitor;
    protected FirmwareFinderMonitor internalMonitor;
    
    /**
     * Marks the cached result as stale; the next refreshing query runs the search again.
     */
    protected void init() {
    	isUpToDate = false;
    	localDirectory = null;
    }

    public FirmwareFinder(Firmware.Type libType) {
    	this.libType = libType;
    	internalMonitor = new FirmwareFinderMonitor(this);
    	init();
    }
    
    /**
     * Returns the local directory for the firmware, or null when it is not found.
     */
    protected abstract Path find(Firmware firmware);
    
    /**
     * Do the search operation
     */
    private void doFind() {
    	// Without a target or type the state is reset and stays not up-to-date.
    	if(target==null){
    		setAsOutDated();
    		return;
    	}
    	if(libType==null){
    		setAsOutDated();
    		return;
    	}
    	Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
    	// With no firmware for the target the state stays not up-to-date, so each refreshing query
    	// searches again.
    	if( firmware == null) return;
		internalMonitor.startTask();
		localDirectory = find(firmware);
		internalMonitor.endTask();
		// Set even when find returned null, so a failed search is cached until something marks it
		// outdated.
		isUpToDate = true;
		return;
    }
    
	/**
	 * Check if a potential outdated firmware is present in local directory
	 * Sure that the firmware downloaded is up-to-date
	 * @param doStatusRefresh do refresh the outdated status
	 * @return firmware is up-to-date (maybe not present in local)
	 */
	public boolean isUpToDate(boolean doStatusRefresh) {
		// The search only runs when asked to refresh and the cached result is stale.
		if(doStatusRefresh && !isUpToDate) {
			doFind();
		}
		return isUpToDate;
	}
	
	/**
	 * Lite verification, the status of last local directory download
	 * @return firmware is up-to-date (maybe not present in local)
	 */
	public boolean isUpToDate() {
		return isUpToDate(false);
	}
	
	/**
	 * Set the target object whose firmware is searched
	 * @param target
	 */
	public void setTarget(ITargetObject target) {
		// Any change of target, including to or from null, invalidates the cached result.
		if(target==null) setAsOutDated();
		else {
			if(this.target==null)setAsOutDated();
			else if(!target.equals(this.target)) setAsOutDated();
		}
		this.target = target;
	}
	
	/**
	 * Set all the search path which points directly to a firmware (like firmware/STM32F4/DSP_Lib)
	 * @param pathList
	 */
	public void setSearchPath(String[] pathList) {
		// A null list empties the search paths; only existing directories from a non-null list are
		// kept.
		if(pathList==null) {
			setAsOutDated();
			searchPathList.clear();
		}
		List<String> searchPathList = new ArrayList<String>();
		if(pathList!=null) {
			for(final String pathStr : pathList) {
				if(pathStr==null) continue;
				if(pathStr.isEmpty()) continue;
				final File pathFile = new File(pathStr);
				if(pathFile.isDirectory()) searchPathList.add(pathStr);
			}
		}
		// Same-size lists are compared by content so an unchanged set of paths keeps the cached
		// result; a reordering alone does not invalidate it.
		if((this.searchPathList.size()) == (searchPathList.size())) {
			List<String> diffList = new ArrayList<String>();
			diffList.addAll(searchPathList);
			diffList.removeAll(this.searchPathList);
			if(diffList.size()!=0) {
				this.searchPathList.clear();
				this.searchPathList.addAll(searchPathList);
				setAsOutDated();
			}
		}else {
			this.searchPathList.clear();
			this.searchPathList.addAll(searchPathList);
			setAsOutDated();
		}
		// Dereferences target, so the target must be set before the search path when the
		// additional file is present.
		if(MCUIdePlugin.hasAdditional() && !target.isTested()) {
			final String firmwareRepositoryBackDoor = MCUIdePlugin.getAdditionalFile()+File.separator+"firmwares";
			if(!this.searchPathList.contains(firmwareRepositoryBackDoor)) {
				// The additional "firmwares" directory is put first so it is searched before the
				// others.
				this.searchPathList.add(0, firmwareRepositoryBackDoor);
				setAsOutDated();
			}
		}
		// When the preference reports an update, the cache is invalidated and each configured
		// repository location is appended once.
		if(MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths()){
			setAsOutDated();
			final String installRepositoryDirs = MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations");
			if(installRepositoryDirs!=null){
				final String[] downloadRepositoryDirsArray = installRepositoryDirs.split(File.pathSeparator);
				List<String> firmwareRepositoryList = new ArrayList<String>();
				firmwareRepositoryList.addAll(Arrays.asList(downloadRepositoryDirsArray));
	 			for(final String firmwareRepository : firmwareRepositoryList) {
	 				if(!this.searchPathList.contains(firmwareRepository)){
	 					this.searchPathList.add(firmwareRepository);
	 				}
	 			}
			}
		}
	}
	
	/**
	 * Search the local directory of the firmware.
	 * @param monitor : a given monitor to configure operation
	 * @return the local directory, or null if it is not available
	 */
	public Path getLocalDirectory(IFirmwareFinderMonitorAdapter monitor) {
		// Stored so subclasses can report progress through getParentMonitor during the search.
		this.applicationMonitor = monitor;
		if(isUpToDate(true)) return localDirectory;
		else return null;
	}
	
	/**
	 * Check that the firmware of the target has a name or a release file name
	 */
	public boolean isTagFirmwareExist() {
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		if(firmware == null) return false;
		// Both the name and the release file name must be non-null; false only if both are empty.
		if((firmware.getName()==null) || (firmware.getReleaseFileName()==null)) return false;
		if(firmware.getName().isEmpty() && firmware.getReleaseFileName().isEmpty()) return false;
		return true;
	}
	
	/**
	 * Obtain the Firmware of the target once its local directory is available
	 */
	public Firmware getFirmware(IFirmwareFinderMonitorAdapter monitor) {
		if(getLocalDirectory(monitor)!=null) return FirmwareUtilities.getFirmware(target, libType);
		return null;
	}

	/**
	 * Reset Firmware finder, force checking
	 */
	public void setAsOutDated() {
		init();
	}
	
	public Firmware.Type getLibType() {
		return libType;
	}
	
	/**
	 * Check if the local directory can be provided
	 * @param monitor
	 * @return The value of operation
	 */
	public boolean isLocalDirectoryAvailable(IFirmwareFinderMonitorAdapter monitor) {
		this.applicationMonitor = monitor;
		if(isUpToDate(true)) return (localDirectory!=null);
		else return false;
	}
	
	protected IFirmwareFinderMonitorAdapter getParentMonitor() {
		return applicationMonitor;
	}
	
}
