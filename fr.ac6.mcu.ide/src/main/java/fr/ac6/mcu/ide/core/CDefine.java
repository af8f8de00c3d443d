package fr.ac6.mcu.ide.core;

public class CDefine {


	private String cDefine;

	public static String ELEMENT_NAME = "CDefine"; //$NON-NLS-1$
	
	public CDefine() {
		
	}
	
	public CDefine(String cDef) {
		this();
		this.setcDefine(cDef);
	}
	

	public String getcDefine() {
		return cDefine;
	}

	public void setcDefine(String cDefine) {
		this.cDefine = cDefine;
	}
	
	private static String CDEFINE_SYMBOL = "-D"; //$NON-NLS-1$
	
	public String getDefineValue() {
		// Takes the text after the first "-D"; with none, indexOf gives -1 and the text from index
		// 1 is used. Dashes and dots are both replaced: "-DA-B.C" gives "A_B_C".
		if(getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL)+2).contains("-")) { //$NON-NLS-1$
			return getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL)+2).replace("-", "_").replace(".", "_"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			if(getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL)+2).contains(".")) { //$NON-NLS-1$
				return getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL)+2).replace(".", "_"); //$NON-NLS-1$  //$NON-NLS-2$
			} else {
				return getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL)+2);
			}
		}
	}
	
	@Override
	public String toString() {
		return "Cdefine value : " + getcDefine(); //$NON-NLS-1$
	}
	
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof CDefine) {
			// Also matches a plain String; equality is not symmetric and there is no matching
			// hashCode.
			return this.cDefine.equals(((CDefine) obj).getcDefine());
		} else if (obj instanceof String) {
			return this.cDefine.equals(obj);
		}
		return false;
	}

}
