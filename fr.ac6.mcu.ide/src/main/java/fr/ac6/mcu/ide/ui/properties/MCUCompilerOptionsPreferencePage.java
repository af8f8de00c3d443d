/*
 * Builds an Eclipse preference page for the default C and C++ dialect choices and the parallel
 * build settings, kept in the plugin preference store. The dialect entries come from CDT
 * managed-build options. getOption, getIndexCDialect, getValueCDialect and getDefaultCDialect each
 * find them by the same scan: over the extension configurations of one fixed toolchain and project
 * type, then their tools and options, matching an option whose base id contains a given substring.
 * createContents loads the stored values into the widgets, and the combo listeners track the picks
 * in the selectedCDialect fields that performOk saves. performDefaults reads back the defaults
 * that initDefaults registers, and updateParallelBlock keeps the parallel-build radios consistent
 * after every button click.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.text.MessageFormat;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the default C and C++ dialect options and the parallel build settings.
 * Values live in the plugin preference store under the PREF_* keys; the dialect keys hold the text
 * shown in the combo, their defaults an option's enumerated id that the page maps to that text.
 */
public class MCUCompilerOptionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {


	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.CDialectPreferencePage"; //$NON-NLS-1$	

	/**
	 * Display values of the matching C++ and C options, as returned by getOption. A field is null
	 * when no option matched. Each array index equals the matching combo index, because
	 * createContents adds entry i at position i.
	 */
	String[] listOptionCpp;
	String[] listOptionC;
	/**
	 * Holds the display text that performOk writes for each dialect. It stays empty when no combo
	 * entry matched the stored value and the user made no pick.
	 */
	String selectedCDialectC = "";
	String selectedCDialectCpp = "";
	
	
	/**
	 * Both combos use SWT.NONE, so they are editable and the user can type text that is not in the
	 * list.
	 */
	Combo cDialectCombo;
	Combo cppDialectForCPPProjectCombo;	
	
	  // Widgets for Parallel Builds group
	  private Button b_parallel;
	  /**
	   * Only one of these three radios should end up selected. updateParallelBlock clears the
	   * other two whenever a radio is chosen.
	   */
	  private Button b_parallelOptimal;
	  private Button b_parallelSpecific;
	  private Button b_parallelUnlimited;
	  
	  /**
	   * The job-count spinner accepts values from SPINNER_MIN_VALUE to SPINNER_MAX_VALUE. It is
	   * fed from the stored job count or from getOptimalParallelJobNum.
	   */
	  private Spinner s_parallelNumber;
	  private static final int SPINNER_MAX_VALUE = 10000;
	  private static final int SPINNER_MIN_VALUE = 2;
	
	
	/**
	 * Before the first OK this key holds the enumerated id registered by initDefaults. After an OK
	 * it holds the combo's display text, because performOk writes selectedCDialectC.
	 */
	public static final String PREF_USER_CDIALECT_COMPILER_OPTION = "SystemWorkbench.userCDialectCompilerOption"; 
	public static final String PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION = "SystemWorkbench.userCppDialectForCPPProjectCompilerOption"; 
	/**
	 * The boolean keys are read as strings in createContents and compared with "true" ignoring
	 * case.
	 */
	public static final String PREF_USER_PARALLEL_BUILD_ENABLE = "SystemWorkbench.userParallelBuildEnable";
	public static final String PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE = "SystemWorkbench.userParallelBuildOptimalEnable";
	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE = "SystemWorkbench.userParallelBuildNbJobsEnable";
	/**
	 * The job count is stored as a number in text form, and createContents parses it back with
	 * Integer.parseInt.
	 */
	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS = "SystemWorkbench.userParallelBuildNbJobs";
	public static final String PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE = "SystemWorkbench.userParallelBuildUlimitedEnable";
	
	
	/**
	 * Creates a new page and sets the description. 
	 */
	public MCUCompilerOptionsPreferencePage() {
		super();
		// All three constructors give the page the same description, whatever title or image they
		// pass to the superclass.
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}

	/**
	 * Creates a new page and sets the title. 
	 */
	public MCUCompilerOptionsPreferencePage(String title) {
		super(title);
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}

	/**
	 * Creates a new page, sets the title and an image. 
	 */
	public MCUCompilerOptionsPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}

	/**
	 * Nothing is prepared here; each method fetches the plugin preference store itself.
	 */
	public void init(IWorkbench workbench) {
	}
	

	/**
	 * Builds two groups, one for compiler options and one for build options. It fills each widget
	 * from the preference store and attaches the listeners that keep the selection fields and
	 * radios in step.
	 */
	protected Control createContents(Composite parent) {
		// The store is read once here for all initial widget values, the dialect and
		// parallel-build keys alike.
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore(); 
		// Create and configure the area to be returned
		Composite pageArea = new Composite(parent, SWT.SHADOW_IN);
		GridLayout layout = new GridLayout(1, /*numColumnsEqualWidth*/ false);
		pageArea.setLayout(layout);
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Create a new Group
		Group groupCDialect = new Group(pageArea, SWT.NONE);
		groupCDialect.setLayout(new GridLayout(1, /*numColumnsEqualWidth*/ false));
		groupCDialect.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));		
		groupCDialect.setText("Compiler options"); //$NON-NLS-1$

		// Create and configure a Composite for compiler options
		Composite cialectArea = new Composite(groupCDialect, SWT.SHADOW_IN);
		layout = new GridLayout(1, /*numColumnsEqualWidth*/ false);
		cialectArea.setLayout(layout);
		cialectArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The C option list is fetched before the combo is created so that the fill loop below can
		// use it.
		listOptionC = getOption("gnu.c.compiler.option.dialect.std");
		Label lbl = new Label(cialectArea, SWT.NULL);
		lbl.setText("CDialect");//$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		Composite cialectAreaGCC = new Composite(groupCDialect, SWT.SHADOW_IN);
		// Three columns: a blank spacer label, the caption and the combo, so the combo sits
		// indented under the "CDialect" label above.
		layout = new GridLayout(3,/*numColumnsEqualWidth*/ false);
		cialectAreaGCC.setLayout(layout);
		cialectAreaGCC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		lbl = new Label(cialectAreaGCC, SWT.NULL);
		lbl.setText(" "); //$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		
		
		Label gccLabel = new Label(cialectAreaGCC, SWT.NULL);
		gccLabel.setText("GCC compiler:");//$NON-NLS-1$
		gccLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		cDialectCombo = new Combo(cialectAreaGCC, SWT.NONE);
		cDialectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Maps the stored text in two steps. getIndexCDialect turns it into the option's
		// enumerated id, then getValueCDialect turns that id back into an applicable value. That
		// value is matched against the combo entries.
		String pref = store.getString(PREF_USER_CDIALECT_COMPILER_OPTION);		
		String valuePref = getIndexCDialect ("gnu.c.compiler.option.dialect.std",pref);
		String valueOption = getValueCDialect ("gnu.c.compiler.option.dialect.std",valuePref);

		// This guard prevents a null dereference when no option matched the id and getOption
		// returned null.
		if (listOptionC != null  && listOptionC.length>0){
			for (int i=0;i<listOptionC.length;i++) {
				
				// Adding at index i keeps combo positions equal to array positions, which the
				// selection listener relies on when it indexes listOptionC.
				cDialectCombo.add(listOptionC[i],i);	
								
				// The match ignores case, so "GNU11" would match "gnu11". If several entries
				// match, the last one stays selected.
				if (listOptionC[i].equalsIgnoreCase(valueOption)){
					cDialectCombo.select(i);
					selectedCDialectC = listOptionC[i];
				}
			}
		}

		cDialectCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex is -1 when no list entry is selected, for example after typing
				// free text. In that case the previous value is kept.
				int idx = cDialectCombo.getSelectionIndex();
				if (idx >= 0){
					// This stores the display value, as createContents and performDefaults do
					// once they have mapped an enumerated id. So after a user pick, performOk
					// writes a display value under the same key.
					selectedCDialectC = listOptionC [idx];
				}
			}
			// Default selection (Enter in the combo) is ignored, so only picking from the list
			// changes the value.
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});				
				
		
		//G++ compiler
		Composite cppDialectArea = new Composite(groupCDialect, SWT.SHADOW_IN);
		layout = new GridLayout(1, /*numColumnsEqualWidth*/ false);
		cppDialectArea.setLayout(layout);
		cppDialectArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Same lookup as for C, using the C++ option id.
		listOptionCpp = getOption("gnu.cpp.compiler.option.dialect.std");

		Composite cppDialectAreaGCC = new Composite(groupCDialect, SWT.SHADOW_IN);
		layout = new GridLayout(3,/*numColumnsEqualWidth*/ false);
		cppDialectAreaGCC.setLayout(layout);
		cppDialectAreaGCC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		lbl = new Label(cppDialectAreaGCC, SWT.NULL);
		lbl.setText(" "); //$NON-NLS-1$
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		
		gccLabel = new Label(cppDialectAreaGCC, SWT.NULL);
		gccLabel.setText("G++ compiler:");//$NON-NLS-1$
		gccLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		cppDialectForCPPProjectCombo = new Combo(cppDialectAreaGCC, SWT.NONE);
		cppDialectForCPPProjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		
		
		// The C++ value goes through the same store to id to display-value mapping as the C value
		// above.
		pref = store.getString(PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION);	
		valuePref = getIndexCDialect ("gnu.cpp.compiler.option.dialect.std",pref);
		valueOption = getValueCDialect ("gnu.cpp.compiler.option.dialect.std",valuePref);

		if (listOptionCpp != null  && listOptionCpp.length>0){
			for (int i=0;i<listOptionCpp.length;i++) {
				
				cppDialectForCPPProjectCombo.add(listOptionCpp[i],i);	
								
				// The match ignores case, and the last matching entry wins, as in the C loop.
				if (listOptionCpp[i].equalsIgnoreCase(valueOption)){
					cppDialectForCPPProjectCombo.select(i);
					selectedCDialectCpp = listOptionCpp[i];
				}
			}
		}

		cppDialectForCPPProjectCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				int idx = cppDialectForCPPProjectCombo.getSelectionIndex();
				if (idx >= 0){
					// Stores the display value of the picked entry, which performOk later writes
					// under the C++ key.
					selectedCDialectCpp = listOptionCpp [idx];
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});				

		
		
		
		// createNoteComposite is inherited from PreferencePage. It builds a bold note title
		// followed by the wrapped note text under the dialect combos.
		Composite firmwareRepositoryListEditorNotes = createNoteComposite(
				JFaceResources.getDialogFont(),
				groupCDialect,
				UiMessages.PreferencePage_Note_Label,
				UiMessages.PreferencePage_CDialect_Note_Text);		
		firmwareRepositoryListEditorNotes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,2,1));
		
		
		// Parallel build options
		Group groupParallelBuild = new Group(pageArea, SWT.NONE);
		groupParallelBuild.setLayout(new GridLayout(1, /*numColumnsEqualWidth*/ false));
		groupParallelBuild.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));		
		groupParallelBuild.setText("Build options"); //$NON-NLS-1$		
		
		
		
		// Create and configure a Composite for build options
		Composite buildArea = new Composite(groupParallelBuild, SWT.SHADOW_IN);
		layout = new GridLayout(1, /*numColumnsEqualWidth*/ false);
		buildArea.setLayout(layout);
		buildArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Create and configure a Composite for parallel build options
		Composite buildParallelArea = new Composite(groupParallelBuild, SWT.SHADOW_IN);
		// Three-column layout holding the enable checkbox. Its layout data is replaced a few lines
		// below.
		layout = new GridLayout(3,/*numColumnsEqualWidth*/ false);
		buildParallelArea.setLayout(layout);
		buildParallelArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));			    

		
		// Parallel build: enable ?
	    boolean isParallelBuild = (store.getString(PREF_USER_PARALLEL_BUILD_ENABLE).equalsIgnoreCase("true") ? true:false);
	    // Parallel build: optimal ?
	    boolean isParallelBuildOptimal = isParallelBuild && (store.getString(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE).equalsIgnoreCase("true") ? true:false);
	    // Parallel build: specific number of jobs ?
	    boolean isParallelBuildNbJobs = isParallelBuild && (store.getString(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE).equalsIgnoreCase("true") ? true:false);
	    // An empty value falls back to the optimal count. Non-numeric text makes Integer.parseInt
	    // throw NumberFormatException, which escapes createContents.
	    String tmp = store.getString(PREF_USER_PARALLEL_BUILD_NB_JOBS);
	    int aParallelBuildnbJobs;
	    if (tmp.isEmpty()) {
	      aParallelBuildnbJobs = getOptimalParallelJobNum();
	    } else {
	      aParallelBuildnbJobs = Integer.parseInt(tmp);
	    }
	    
	  
	    // Parallel build: no limit on number of jobs ?
	    boolean isParallelBuildUnlimited = isParallelBuild && (store.getString(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE).equalsIgnoreCase("true") ? true:false);
	    // Insulate ourself from inconsistent preference data; we always need one of the sub-options to be true
	    if (!isParallelBuildNbJobs  && !isParallelBuildUnlimited) {
	      // Example: with parallel builds disabled, both the specific and unlimited flags are
	      // false, so the optimal radio is shown selected (but greyed out). updateParallelBlock
	      // also forces this state when the box is unchecked.
	      isParallelBuildOptimal = true;
	    }
	    
	    
	    // User-definable build job options
	    // Top-level option: enable parallel builds
	    b_parallel = new Button(buildParallelArea, SWT.CHECK);
	    b_parallel.setText(UiMessages.PreferencePage_Build_Enable);
	    GridData gd = new GridData(SWT.BEGINNING);
	    gd  .horizontalSpan = 1;
	    buildParallelArea.setLayoutData(gd);
	    // The checkbox reflects the stored enable flag. Clicking it runs updateParallelBlock,
	    // which enables or disables the radios and resets them when unchecked.
	    b_parallel.setSelection(isParallelBuild);
	    b_parallel.addSelectionListener(new SelectionAdapter() {
	      @Override
	      public void widgetSelected(SelectionEvent event) {
	        updateParallelBlock();
	      }
	    });
	    // Two columns: the optimal and unlimited radios span both, while the specific radio and
	    // the spinner share one row.
	    Composite c3 = new Composite(groupParallelBuild, SWT.NONE);
	    gd = new GridData(GridData.FILL_BOTH);
	    gd.horizontalSpan = 1;
	    
	    c3.setLayoutData(gd);
	    GridLayout gl = new GridLayout(2, false);
	    gl.verticalSpacing = 0;
	    gl.marginWidth = 0;
	    gl.marginHeight = 0;
	    c3.setLayout(gl);
	    
	    // Radio option: optimal # of build jobs
	    b_parallelOptimal = new Button(c3, SWT.RADIO);
	    // Each radio is enabled only when parallel builds are enabled at load time.
	    b_parallelOptimal.setEnabled(isParallelBuild);
	    b_parallelOptimal.setSelection(isParallelBuildOptimal);
      // MessageFormat fills the message's placeholder with the computed optimal job count, so the
      // label shows the number this machine would use.
      b_parallelOptimal.setText(MessageFormat.format(UiMessages.PreferencePage_Build_UseOptimalJobs, 
	        getOptimalParallelJobNum()));
	    gd= new GridData(SWT.BEGINNING );
	    gd.horizontalSpan = 2;
	    
	    b_parallelOptimal.setLayoutData(gd);
	    ((GridData)b_parallelOptimal.getLayoutData()).horizontalIndent = 15;
	    b_parallelOptimal.addSelectionListener(new SelectionAdapter() {
	      @Override
	      public void widgetSelected(SelectionEvent event) {
	        updateParallelBlock();
	      }
	    });
	    
	    
	    // Radio option: specific number of build jobs
	    b_parallelSpecific = new Button(c3, SWT.RADIO);
	    // The specific radio is selected only when parallel builds are enabled and the specific
	    // flag is stored true.
	    b_parallelSpecific.setEnabled(isParallelBuild);
	    b_parallelSpecific.setSelection(isParallelBuildNbJobs);
	    b_parallelSpecific.setText(UiMessages.PreferencePage_Build_UseParallelJobs); 
	    gd = new GridData(SWT.BEGINNING);
      gd.horizontalSpan = 1;
	    
	    b_parallelSpecific.setLayoutData(gd);
	    
	    ((GridData)b_parallelSpecific.getLayoutData()).horizontalIndent = 15;
	    b_parallelSpecific.addSelectionListener(new SelectionAdapter() {
	      @Override
	      public void widgetSelected(SelectionEvent event) {
	        updateParallelBlock();
	      }
	    });
	    
	    // Spinner for the specific number of build jobs
	    s_parallelNumber = new Spinner(c3, SWT.BORDER);
	    // At load the spinner follows only the enable flag. updateParallelBlock narrows this to
	    // the Specific radio once any button is clicked.
	    s_parallelNumber.setEnabled(isParallelBuild);
	    gd = new GridData(SWT.BEGINNING);
      gd.horizontalSpan = 1;
	    
	    s_parallelNumber.setLayoutData(gd);
	    
		// Arguments are selection, minimum 2, maximum 10000, zero decimal digits, step 1 and page
		// step 10.
		s_parallelNumber.setValues(aParallelBuildnbJobs, SPINNER_MIN_VALUE,
		        SPINNER_MAX_VALUE, 0, 1, 10); 
	    
	    // Spinner changes need no immediate handling; performOk reads its current selection
	    // directly.
	    s_parallelNumber.addSelectionListener(new SelectionAdapter() {
	      @Override
	      public void widgetSelected(SelectionEvent e) {
	        // Do nothing
	      }
	    });
	    // Gives screen readers the same name as the Specific radio's label, since the spinner has
	    // no label of its own.
	    s_parallelNumber.getAccessible().addAccessibleListener(new AccessibleAdapter(){  
	      public void getName(AccessibleEvent e) {   
	        e.result = UiMessages.PreferencePage_Build_UseParallelJobs;  
	      }  
	    });  
	    s_parallelNumber.setToolTipText(UiMessages.PreferencePage_Build_UseParallelJobs);
	    
	    // Radio option: unlimited number of build jobs  
      b_parallelUnlimited = new Button(c3, SWT.RADIO);
      b_parallelUnlimited.setEnabled(isParallelBuild);
      // The unlimited radio is selected only when parallel builds are enabled and the unlimited
      // flag is stored true.
      b_parallelUnlimited.setSelection(isParallelBuildUnlimited);
      b_parallelUnlimited.setText(UiMessages.PreferencePage_Build_UseUnlimitedJobs);
      gd = new GridData(SWT.BEGINNING);
      gd.horizontalSpan = 2;
      
      b_parallelUnlimited.setLayoutData(gd);
      ((GridData)b_parallelUnlimited.getLayoutData()).horizontalIndent = 15;
      b_parallelUnlimited.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
          updateParallelBlock();
        }
      });
		

		// The dialog font is applied to the compiler options group; the build options group keeps
		// the fonts set at creation.
		Dialog.applyDialogFont(groupCDialect);
		return pageArea;
	}

	

	/**
	 * Returns the enumerated id of the given dialect for the option.
	 * 
	 * @return enumerated id of the C dialect setting 
	 */
	private String getIndexCDialect(String idOption,String idCDialect) {
		
		// Returns "" when no option matches. The break exits only the options loop, so a match in
		// a later tool or configuration overwrites ret, and the last match wins.
		String ret = "";	
		// These fixed toolchain and project type ids define which extension configurations all
		// four lookup methods scan.
		IToolChain tc = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType type= ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(tc, type);		
		for (IConfiguration cfg :configs) {	    						
			ITool[] tool = cfg.getTools();
			for(ITool o : tool) {						
				IOption[] opt = o.getOptions();
				for(IOption ot:opt) {
					if (ot.getBaseId().contains(idOption)){
						try {
							// A BuildException is printed and the scan continues, so ret keeps any
							// earlier value.
							ret = ot.getEnumeratedId(idCDialect);
							break;
						} catch (BuildException e) {							
							e.printStackTrace();
						}						
					}
				}
			}
		}
		return ret;		
		
	}
	
	/**
	 * Returns the enumerated id of the default dialect, taken from the first matching option whose
	 * value type is IOption.ENUMERATED. Options of any other value type are skipped. If the lookup
	 * gives null, it falls back to the id for the empty command. It returns "" if nothing matches.
	 */
	private static String getDefaultCDialect(String idOption ) {
		
		String ret = "";	
		IToolChain tc = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType type= ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(tc, type);		
		for (IConfiguration cfg :configs) {	    						
			ITool[] tool = cfg.getTools();
			for(ITool o : tool) {						
				IOption[] opt = o.getOptions();
				for(IOption ot:opt) {
					if (ot.getBaseId().contains(idOption)){
						try {
							// Options of other types are skipped, so getSelectedEnum and the enum
							// calls below only run on enumerated options.
							if(ot.getValueType() != IOption.ENUMERATED) {
								continue;
							}
							// The chain goes from selected enum id to its command string, then
							// asks for the enumerated id whose name equals that command.
							String Val = ot.getSelectedEnum();
							Val = ot.getEnumCommand(Val);
							Val = ot.getEnumeratedId(Val);
							if(Val == null) {
								Val = ot.getEnumeratedId("");
							}
							// Returns at the first enumerated option that matches, unlike the
							// other lookups, which keep scanning.
							return Val;
						} catch (BuildException e) {							
							e.printStackTrace();
						}						
					}
				}
			}
		}
		return ret;		
		
	}
	
	/**
	 * Maps an enumerated id back to a display value. It walks the applicable values of each
	 * matching option and returns the first value whose enumerated id equals idx, ignoring case.
	 * It returns "" when none matches.
	 */
	private static String getValueCDialect (String idOption, String idx){
		
		String ret = "";	
		IToolChain tc = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType type= ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(tc, type);		
		for (IConfiguration cfg :configs) {	    						
			ITool[] tool = cfg.getTools();
			for(ITool o : tool) {						
				IOption[] opt = o.getOptions();
				for(IOption ot:opt) {
					if (ot.getBaseId().contains(idOption)){									
																		
						for (String s:ot.getApplicableValues()){
							try {
								if (ot.getEnumeratedId(s).equalsIgnoreCase(idx)){
									return s;
								}
							} catch (BuildException e) {
								
								// A BuildException for one value is printed and the remaining
								// values are still tried.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return ret;		
		
		
		
	}
	
	/**
	 * Returns the applicable values of the last option found whose base id contains idOption, or
	 * null when there is none. The dialect combos are filled from this list.
	 */
	String[] getOption(String idOption){
		
		String[] values = null;
		IToolChain tc = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType type= ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(tc, type);		
		for (IConfiguration cfg :configs) {	    						
			ITool[] tool = cfg.getTools();
			for(ITool o : tool) {						
				IOption[] opt = o.getOptions();
				for(IOption ot:opt) {
					if (ot.getBaseId().contains(idOption)){									
							values = ot.getApplicableValues();
					}
				}
			}
		}
		return values;
	}
	
	/**
	 * Returns the stored string unchanged: the registered default enumerated id until an OK, the
	 * saved display text after.
	 */
	public static String getCDialectPref(){
		return MCUIdePlugin.getDefault().getPreferenceStore().getString(PREF_USER_CDIALECT_COMPILER_OPTION);
	}
	
	 
	  /**
	   * Determines the number of parallel build processes that optimally utilize the available
	   * CPU (core) calculation units.
	   * 
	   * @return Number of parallel jobs to build concurrently.
	   */
	  public static int getOptimalParallelJobNum() {
	    // Example: 8 processors give 8 on Linux or Windows but 7 on macOS; 1 processor stays 1 on
	    // any OS, thanks to the j > 1 check.
	    int j = Runtime.getRuntime().availableProcessors();

	    // Reduce optimal jobs by one on OS X
	    if (j > 1 && Platform.getOS().equals(Platform.OS_MACOSX)) {
	      j--; // Subtract one
	    }
	    return j;
	  }

	
	  /**
	   * Keeps the radios mutually exclusive and enables the spinner only for Specific. Specific
	   * keeps the number shown; the other choices reset the spinner to the optimal count.
	   */
	  private void updateParallelBlock() {
		    // Runs after every checkbox or radio click, reading the buttons' current state rather
		    // than stored preferences.
		    boolean isParallelSelected = b_parallel.getSelection();

		    b_parallelOptimal.setEnabled(isParallelSelected);
		    b_parallelSpecific.setEnabled(isParallelSelected);
		    b_parallelUnlimited.setEnabled(isParallelSelected);

		    if (isParallelSelected) {
		      // The three checks run in order, so if two radios are selected at once the earlier
		      // one wins. Example: with Optimal and Specific both on, the first branch clears
		      // Specific and the second check is skipped.
		      if (b_parallelOptimal.getSelection()) {
		        b_parallelSpecific.setSelection(false);
		        b_parallelUnlimited.setSelection(false);

		        s_parallelNumber.setEnabled(false);
		        // Resetting the spinner to the optimal count means an abandoned Specific value is
		        // not kept.
		        s_parallelNumber.setSelection(getOptimalParallelJobNum());
		      }
		      if (b_parallelSpecific.getSelection()) {
		        b_parallelOptimal.setSelection(false);
		        b_parallelUnlimited.setSelection(false);

		        s_parallelNumber.setEnabled(true);
		      }
		      if (b_parallelUnlimited.getSelection()) {
		        b_parallelOptimal.setSelection(false);
		        b_parallelSpecific.setSelection(false);

		        s_parallelNumber.setEnabled(false);
		        s_parallelNumber.setSelection(getOptimalParallelJobNum());
		      }
		    } else {
		      // Unchecking parallel builds returns the radios to Optimal, matching the state
		      // createContents shows for a disabled setting.
		      b_parallelOptimal.setSelection(true);
		      b_parallelSpecific.setSelection(false);
		      b_parallelUnlimited.setSelection(false);

		      s_parallelNumber.setEnabled(false);
		      s_parallelNumber.setSelection(getOptimalParallelJobNum());
		    }
	  }
	
	/**
	 * Registers defaults in the plugin preference store. The dialect defaults come from the
	 * options' selected enums, so these calls depend on the managed-build extension data being
	 * available.
	 */
	public static void initDefaults(IPreferenceStore prefs) {
				
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		String s = getDefaultCDialect("gnu.c.compiler.option.dialect.std");
		// The dialect default stored here is an enumerated id, not the display text that performOk
		// later writes.
		store.setDefault  (PREF_USER_CDIALECT_COMPILER_OPTION, s );
		s = getDefaultCDialect("gnu.cpp.compiler.option.dialect.std");
		store.setDefault  (PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION, s );
		
	    // Parallel builds
	    store.setDefault  (PREF_USER_PARALLEL_BUILD_ENABLE, true );
	    store.setDefault  (PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, true );
	    store.setDefault  (PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, false );
	    // The count is stored as text computed on this machine, so createContents can parse it
	    // back into the spinner.
	    store.setDefault  (PREF_USER_PARALLEL_BUILD_NB_JOBS, String.valueOf(getOptimalParallelJobNum()) );
	    store.setDefault  (PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, false );
	}
	
	/**
	 * The user has pressed Ok. Store/apply this page's values
	 * somewhere.
	 */
	@Override
	public boolean performOk() {
		// Store values from this page permanently 
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore(); 
		// These hold the display value of the entry the combos last selected: at load, on Defaults
		// or when the user picks an entry.
		store.setValue(PREF_USER_CDIALECT_COMPILER_OPTION, selectedCDialectC);		
		// The stored value is whatever the C++ selection field holds, including "" when no entry
		// was ever matched or picked.
		store.setValue(PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION, selectedCDialectCpp);
		
	    // Parallel builds
	    store.setValue (PREF_USER_PARALLEL_BUILD_ENABLE, b_parallel.getSelection() );
	    store.setValue (PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, b_parallelOptimal.getSelection() );
	    store.setValue (PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, b_parallelSpecific.getSelection() );
	    // Saves the spinner value even when the Specific radio is off; readers decide from the
	    // flags whether it applies.
	    store.setValue (PREF_USER_PARALLEL_BUILD_NB_JOBS, s_parallelNumber.getSelection() );
	    store.setValue (PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, b_parallelUnlimited.getSelection() );		
			
		// PreferencePage.performOk returns true, which lets the dialog close.
		return super.performOk();
	}
	
	  /**
	   * Called when the user presses the Defaults button in this page
	   * <p>
	   * If this is selected we need to reset the GUI options back to default. So we need to now
	   * change values of all the widgets back to defaults...
	   * set the selectedCDialect variables
	   */
	  protected void performDefaults() {
		  // The field first holds the default enumerated id and is replaced by the display value
		  // only if a combo entry matches. Otherwise the id itself is what performOk would save.
		  selectedCDialectC = getDefaultCDialect	("gnu.c.compiler.option.dialect.std"); 

		  if (listOptionC != null  && listOptionC.length>0){
				// The default id is turned into an applicable value and matched ignoring case, as
				// in createContents.
				String dft = getValueCDialect	("gnu.c.compiler.option.dialect.std",selectedCDialectC);
				for (int i=0;i<listOptionC.length;i++) {
					if (listOptionC[i].equalsIgnoreCase(dft)){
						cDialectCombo.select(i);
						selectedCDialectC = listOptionC[i];
					}
				}
		  }	
		  
		  
		  // The C++ default goes through the same id-to-display mapping as the C default above.
		  selectedCDialectCpp = getDefaultCDialect ("gnu.cpp.compiler.option.dialect.std");
		  
		  if (listOptionCpp != null  && listOptionCpp.length>0){
				String dft = getValueCDialect	("gnu.cpp.compiler.option.dialect.std",selectedCDialectCpp);
				for (int i=0;i<listOptionCpp.length;i++) {
					if (listOptionCpp[i].equalsIgnoreCase(dft)){
						cppDialectForCPPProjectCombo.select(i);
						selectedCDialectCpp = listOptionCpp[i];
					}
				}
			}
		  
		  IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore(); 
			// Values come from the defaults registered by initDefaults, not from the current
			// stored values.
			boolean parallelDef= store.getDefaultBoolean(PREF_USER_PARALLEL_BUILD_ENABLE);
			boolean parallelOptimal= store.getDefaultBoolean(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE);
			boolean parallelJobs= store.getDefaultBoolean(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE);
			int parallelJobsCount= store.getDefaultInt(PREF_USER_PARALLEL_BUILD_NB_JOBS);
			boolean parallelUnlimited= store.getDefaultBoolean(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE);
			
			b_parallel.setSelection(parallelDef);
			b_parallelOptimal.setSelection(parallelOptimal);
			b_parallelSpecific.setSelection(parallelJobs);
			// setValues resets the limits together with the selection, keeping the range 2 to
			// 10000.
			s_parallelNumber.setValues(parallelJobsCount, SPINNER_MIN_VALUE,
			        SPINNER_MAX_VALUE, 0, 1, 10);
			b_parallelUnlimited.setSelection(parallelUnlimited);
			
			// Widget enablement follows only the default enable flag; the radios are not passed
			// through updateParallelBlock here.
			b_parallelOptimal.setEnabled(parallelDef);
			b_parallelSpecific.setEnabled(parallelDef);
			s_parallelNumber.setEnabled(parallelDef);
			b_parallelUnlimited.setEnabled(parallelDef);
			
		
	    
	  }

}
