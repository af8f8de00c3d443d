/*
 * Holds the user-visible texts of the IDE as public static String fields, filled from a localized
 * properties bundle. The texts cover the new-project firmware page, the preference pages, target
 * and board selection, build setup errors, launcher dialogs, and the board, SVD and startup
 * generators. When the class is first initialized, its static block hands the class to Eclipse
 * NLS. NLS reads the bundle for the current locale and stores each key's value into the field of
 * the same name. The class has no methods or instances of its own, so the only shared state is
 * these static fields, set once during class initialization.
 */
package fr.ac6.mcu.ide.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Inherits from NLS, so NLS's static helpers such as bind can also be reached through this class
 * name, though the class adds no methods of its own.
 */
public class UiMessages extends NLS {

  /**
   * Private and empty so no instance can be created; the class serves only as a holder of static
   * fields, and NLS fills them without constructing an object.
   */
  private UiMessages() {
  }

  static {
    // getCanonicalName gives fr.ac6.mcu.ide.ui.UiMessages, so NLS looks for
    // fr/ac6/mcu/ide/ui/UiMessages.properties beside this class, plus locale variants such as
    // UiMessages_fr.properties for a French locale, with more specific files overriding the base
    // one. Each public static String field is then set reflectively from the key with the
    // identical name. Renaming a field without renaming its key therefore leaves the field with
    // NLS's missing-message placeholder instead of the real text.
    NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
  }

  /**
   * These fields must stay non-final and without initializers. They are declared after the static
   * block, so an initializer such as = null would run after initializeMessages and overwrite the
   * loaded text. A final field could not receive the loaded value at all.
   */
  public static String SystemWorkbench_Browse_PushButton_Label;
  /**
   * Values are stored exactly as the bundle gives them; any argument placeholders like {0} are not
   * substituted here and are left to the code that reads the field, for example through NLS.bind.
   */
  public static String WarningMessage_BreakingCompatibility;
  public static String WarningMessage_BreakingCompatibility_preference;
  public static String WarningMessage_BreakingCompatibility_EclipseVersion_Label;
  public static String WarningMessage_BreakingCompatibility_DontShowMessage_Label;
  public static String WarningMessage_BreakingCompatibility_Warning_Label;
  public static String WarningMessage_BreakingCompatibility_UpdateEclipse_Label;
  public static String WarningMessage_BreakingCompatibility_IncludedInMars_Label;
  public static String WarningMessage_BreakingCompatibility_MinVersionRequired_Label;
  public static String WarningMessage_BreakingCompatibility_UpdateRepoSiteURL_Label;
  public static String WarningMessage_BreakingCompatibility_UpdateJava_Label;
  public static String WarningMessage_BreakingCompatibility_UpdateCDT_Label;

 /*
  * Project Configuration  
  */
  public static String NewProjectWizard_ProjectFirmwareConfiguration_PreferencePage_Link_Label;
  /**
   * Every field of the new-project firmware page carries the
   * NewProjectWizard_ProjectFirmwareConfiguration_ prefix as part of its name, so the matching
   * properties entries must repeat that prefix in full for the lookup to succeed.
   */
  public static String NewProjectWizard_ProjectFirmwareConfiguration_PageTitle_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_PageDescription_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_StdPeriphFirmwareType_RadioButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_HalFirmwareType_RadioButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_NoFirmware_RadioButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_NoStartUpFile_Checkbox_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_NoStartUpFile_Checkbox_Tooltip_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_CheckButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_ExtractInSeparateFolder_Tooltip_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_RadioButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_DriverAsSource_Tooltip_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_RadioButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_DriverAsStatic_Tooltip_Text;
 
  /**
   * Declaring a field here without adding its key to the bundle does not throw during class
   * loading; the field just receives a placeholder naming the missing key, so the gap shows up as
   * odd text in the UI rather than as an exception.
   */
  public static String NewProjectWizard_ProjectFirmwareConfiguration_AddLowLevelDrivers_CheckButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_PushButton_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_AdditionalDrivers_List_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_List_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_AdditionalUtilities_Warning_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoIt_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNoFirmwareYet;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneLink_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_DoneText_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningTitle_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_InvalidDoneLinkWarningMessage_Text;
  /**
   * The monitor and install-task texts below are read when the tasks run, so changing a value in
   * the properties file changes what the progress monitors and error dialogs show without touching
   * the code that reads these fields.
   */
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_ScanMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoTitle_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstall_SearchMonitorStopInfoMessage_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_BaseType_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareNature_PatchType_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareZipFinder_StartMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_StartMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareDonwloadTask_ProgressMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnZipTask_StartMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareUnzipTask_ProgressMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareCleanUpTask_StartMonitor_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorErrorTitle_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorRemoteHostConnectionErrorMessage_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorInternalErrorMessage_Text;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorStopInfoTitle_Label;
  public static String NewProjectWizard_ProjectFirmwareConfiguration_FirmwareInstallTask_InstallMonitorMonitorStopInfoMessage_Text;
  
  /*
   * Preferences Pages  
  */
  public static String PreferencePage_Note_Label;
  /**
   * Note and Notes are two separate keys, so a singular and a plural heading can be translated
   * independently of each other.
   */
  public static String PreferencePage_Notes_Label;
  public static String PreferencePage_SystemWorkbench_FirmwareInstall_Link_Label;
  public static String PreferencePage_SystemWorkbench_FilesAssociation_Link_Label;
  public static String PreferencePage_SystemWorkbench_CDialect_Link_Label;
  public static String PreferencePage_SystemWorkbench_MonitorSocket_Link_Label;
  public static String PreferencePage_FilesAssociation_PageDescription_Label;
  public static String PreferencePage_CDialect_PageDescription_Label;
  public static String PreferencePage_CDialect_Note_Text;
  /**
   * The build preference labels follow the same one-field-one-key rule; a new option on that page
   * needs both a field here and an entry in each properties file that should translate it.
   */
  public static String PreferencePage_Build_Enable;
  public static String PreferencePage_Build_UseOptimalJobs;
  public static String PreferencePage_Build_UseParallelJobs;
  public static String PreferencePage_Build_UseUnlimitedJobs;
  public static String PreferencePage_SystemWorkbench_NetworkConnections_Link_Label;
  public static String PreferencePage_FirmwareInstall_PageDescription_Label;
  public static String PreferencePage_FirmwareInstall_AutoLink_BooleanEditor_Label;
  public static String PreferencePage_FirmwareInstall_PathEditor_Label;
  public static String PreferencePage_FirmwareInstall_PathEditor_DirChooser_Label;
  public static String PreferencePage_FirmwareInstall_PathEditor_ErrorMessage_Text;
  public static String PreferencePage_FirmwareInstall_PathEditor_Note_Text;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionSetup_Group_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionSetup_LimitThreadCountBooleanEditor_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionSetup_MaxThreadCountSpinner_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_Group_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_TestButton_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_ConnectionStatus_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_AverageSpeed_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_MaxSpeed_Label;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_UnknownState_Text;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_FailState_Text;
  public static String PreferencePage_FirmwareInstall_RemoteConnectionCheck_SuccessState_Text;
  /**
   * The socket-port validation texts are kept as one field per validation outcome, so each failing
   * check on that page can show its own message rather than one shared error.
   */
  public static String PreferencePage_SocketPort_Description;
  public static String PreferencePage_SocketPort_Group;
  public static String PreferencePage_SocketPort_Label;
  public static String PreferencePage_SocketPort_Must_Filled;
  public static String PreferencePage_SocketPort_Must_Be_Superior;
  public static String PreferencePage_SocketPort_Must_Be_Inferior;
  public static String PreferencePage_SocketPort_Must_Integer;
  public static String PreferencePage_SocketPort_ErrorMessage_Text;

  /*
   * TargetSelection TargetSelection  
  */
  public static String TargetSelection_ComboItem_MarketingStatus_New_Label;
  /**
   * Marketing-status labels are one field per status value, so adding another status to the
   * selection combo would take a new field here and a matching key in the bundle.
   */
  public static String TargetSelection_ComboItem_MarketingStatus_Deprecated_Label;
  public static String TargetSelection_ComboItem_MarketingStatus_Obsolete_Label;
  public static String TargetSelection_ComboItem_MarketingStatus_UnSupported_Label;
  /**
   * Although listed under the target selection header, these keys start with
   * DebugInterfaceSelection_ and DebugDeviceSelection_; NLS matches only field names, so the block
   * comments and the grouping have no effect on lookup.
   */
  public static String DebugInterfaceSelection_ComboItem_Jtag_Label;
  public static String DebugInterfaceSelection_ComboItem_Swd_Label;
  public static String DebugDeviceSelection_ComboItem_STLink_Label;
  public static String DebugDeviceSelection_ComboItem_STLinkV2_Label;
  public static String DebugDeviceSelection_ComboItem_STLinkV21_Label;
  public static String TargetSelection_Composite_McuTab_Label;
  public static String TargetSelection_Composite_BoardTab_Label;
  public static String TargetSelection_Composite_McuRegExp_Label;
  public static String TargetSelection_Composite_McuRegExp_Invalid_Text;
  public static String TargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label;
  public static String TargetSelection_Composite_EvalTypeFilter_CheckButton_Label;
  public static String TargetSelection_Composite_NucleoTypeFilter_CheckButton_Label;
  public static String TargetSelection_Composite_CustomTypeFilter_CheckButton_Label;
  public static String TargetSelection_Composite_UnTestedTypeFilter_CheckButton_Label;
  public static String TargetSelection_Composite_Serie_Combo_Label;
  public static String TargetSelection_Composite_Target_Combo_Label;
  public static String TargetSelection_Composite_Board_Combo_Label;
  public static String TargetSelection_Composite_Mcu_Combo_Label;
  public static String TargetSelection_Composite_NewCustomeBoard_PushButton_Label;
  public static String TargetSelection_Composite_RemoveCustomBoard_PushButton_Label;
  public static String TargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label;
  public static String TargetSelection_Composite_RemoveCustomBoard_InfoMessage_Text;
  public static String TargetSelection_Composite_InfoTable_Mcu_Label;
  public static String TargetSelection_Composite_InfoTable_Core_Label;
  public static String TargetSelection_Composite_InfoTable_Package_Label;
  public static String TargetSelection_Composite_InfoTable_Memory_Label;
  public static String TargetSelection_Composite_InfoTable_Size_Label;
  public static String TargetSelection_Composite_InfoTable_DefaultValue_Text;
  public static String TargetSelection_DialogTitle_Label;
  public static String TargetSelection_Dialog_Comment_Text;
  public static String BoardTargetDefinition_CompleteBoard_DialogTitle_Label;
  public static String BoardTargetDefinition_NewBoard_DialogTitle_Label;
  
  /**
   * Keys are matched against the exact field name, including case and spelling, so each of these
   * board-definition fields must match its bundle entry letter for letter.
   */
  public static String BoardTargetDefinition_ModeSelection_Label_Text;
  public static String BoardTargetDefinition_ModeSelectionNew_RadioButton_Label;
  public static String BoardTargetDefinition_ModeSelectionImport_RadioButton_Label;
  public static String BoardTargetDefinition_InvalidBoard_Info_Label;
  public static String BoardTargetDefinition_InvalidMcu_Info_Label;
  public static String BoardTargetDefinition_ObsoleteMcu_Info_Label;
  public static String BoardTargetDefinition_Boardname_Text_Label;
  public static String BoardTargetDefinition_Boardname_Info_Label;
  public static String BoardTargetDefinition_BoardSelection_Group_Label;
  public static String BoardTargetDefinition_Serie_Combo_Label;
  public static String BoardTargetDefinition_Mcu_Combo_Label;
  public static String BoardTargetDefinition_DebugInterface_Combo_Label;
  public static String BoardTargetDefinition_DebugDevice_Combo_Label;
  public static String BoardTargetDefinition_SelectBoardDefinitionFile_Label_Text;
  public static String BoardTargetDefinition_SelectBoardDefinitionFile_DialogTitle_Label;
  public static String BoardTargetDefinition_SelectOpenOcdFile_Label_Text;
  public static String BoardTargetDefinition_SelectOpenOcdFile_DialogTitle_Label;
  /**
   * Fields for other components sit in this group as well; where a field is declared matters only
   * for reading, since NLS assigns values by name and not by declaration order.
   */
  public static String TargetLibrariesManager_FirmwareCopyTask_StartMonitor_Text;
  public static String BuildSettingsTargetDefinitionTab_Tab_Label;
  public static String BuildSettingsTargetDefinitionTab_UpdateTargetWarning_Text;
  public static String BuildSettingsTargetDefinitionTab_UpdateTargetAdvice_Text;
  public static String BuildSettingsTargetDefinitionTab_InvalidTarget_Text;
  public static String BuildSettingsTargetDefinitionTab_TargetDefinition_PushButton_Label;
  

  /*
   * BuildSetup BuildSetup  
  */
  public static String BuildSetup_NullProject_Error_Text;
  /**
   * Each null or invalid build-setup input has its own error key, so a failing check can report
   * which input was missing or rejected instead of a single generic failure.
   */
  public static String BuildSetup_NullConfiguration_Error_Text;
  public static String BuildSetup_NullBuildInfo_Error_Text;
  public static String BuildSetup_NullMcu_Error_Text;
  public static String BuildSetup_NullBoard_Error_Text;
  public static String BuildSetup_NullCore_Error_Text;
  public static String BuildSetup_NullCmdPath_Error_Text;
  public static String BuildSetup_EmptyCmdPath_Error_Text;
  public static String BuildSetup_NullPrefix_Error_Text;
  public static String BuildSetup_UnsupportedBuildArtefactType_Error_Text;
  public static String BuildSetup_NullSymbolCol_Error_Text;
  public static String BuildSetup_NullIncludePathCol_Error_Text;
  public static String BuildSetup_NullExcludeCol_Error_Text;
  public static String BuildSetup_NullExcludeResource_Error_Text;
  public static String BuildSetup_InvalidExcludeFile_Error_Text;
  public static String BuildSetup_InvalidProjectNature_Error_Text;
  public static String BuildSetup_NonSupportedLanguage_Error_Text;

  /*
   * Launchers Launchers  
  */
  public static String ChoiceDialog_Select_Project;
  /**
   * The project and ELF choice dialog texts are plain fields like the rest; a dialog that needs
   * its own title, prompt and error texts takes each from a separate key.
   */
  public static String ChoiceDialog_Select_Elf;
  public static String ChoiceDialog_No_Project;
  public static String ChoiceDialog_Error_Title;
  public static String ChoiceDialog_Error_PC_NOT_Found;
  public static String ChoiceDialog_Choice;
  public static String ChoiceDialog_Format_Not_Recongnized;
  public static String ChoiceDialog_No_File_Selected;
  public static String ChoiceDialog_No_Debug_Info;
  /**
   * The power-monitor texts include one that mentions preferences (Text_Msg_Pref) and one that
   * does not (Text_Msg), kept as two keys so each variant can be worded and translated on its own.
   */
  public static String PowerMonitor_Title_Dialog_Port_Occupied;
  public static String PowerMonitor_Text_Msg;
  public static String PowerMonitor_Text_Msg_Pref;
 
  /*
   * Generator Generator  
   */
  public static String CustomBoardGenerator_Error_Title;
  /**
   * These two texts serve as title and body for the custom board generator's error reporting; they
   * load from the same bundle and at the same time as every other field.
   */
  public static String CustomBoardGenerator_File_Access_Denied;

  
  /*
   * Parser Parser  
   */
  public static String Svd_Loading_InternalError_Dialog_Title;
  /**
   * The SVD loading dialog has a base message key alongside the numbered ones below; all of them
   * are loaded independently, with no relation between them enforced here.
   */
  public static String Svd_Loading_InternalError_Dialog_Msg;
 
  /**
   * Msg0 through Msg3 are four independent keys; NLS does not treat the numeric suffix as an
   * index, so each one needs its own entry in the bundle or it gets the missing-message
   * placeholder.
   */
  public static String Svd_Loading_InternalError_Dialog_Msg0;
  public static String Svd_Loading_InternalError_Dialog_Msg1;
  public static String Svd_Loading_InternalError_Dialog_Msg2;
  public static String Svd_Loading_InternalError_Dialog_Msg3;
  
  /*
   *  StartUp Generator 
   */
  
  public static String StartupGenerator_Error_Dialog_Title;
  /**
   * The startup generator errors share one dialog title with a distinct text per failure kind.
   * Like every field in this class, each text stays fixed after class initialization unless some
   * code writes to the public field directly, which would change it for every later reader.
   */
  public static String StartupGenerator_Error_InvalidTemplateContext_Dialog_Text;
  public static String StartupGenerator_Error_MissingTemplate_Dialog_Text;
  public static String StartupGenerator_Error_InvalidTemplate_Dialog_Text;
  public static String StartupGenerator_Error_VelocityInitialization_Dialog_Text;
  public static String StartupGenerator_Error_IOAccess_Dialog_Text;

  }
