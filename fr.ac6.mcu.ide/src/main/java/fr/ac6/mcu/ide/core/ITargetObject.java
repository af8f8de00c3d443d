/*
 * Adds memories, cores, a core option (also per core name), the owning MCU and a tested flag to a
 * target part, and makes targets comparable.
 */
package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

public interface ITargetObject extends ITargetPart, Comparable<ITargetObject>{

    public ArrayList<Memory> getListMemories();
    public void setListMemories(ArrayList<Memory> listMemories);
    public ArrayList<Core> getListCores();
    
    public String getCoreOption();
    public String getCoreOption(String coreName);
    
    public Mcu getMcu();    
    public boolean isTested();
    
}
