/*
 * Generates assembly startup files for an MCU project by merging a Velocity template from the
 * plugin's bare_project resource directory with a context holding the MCU, core, date, target file
 * and an interrupt vector list read from the CMSIS device description. generate chooses one file
 * per core or a single file; doGenerate computes the target path, builds the context through
 * getTemplateContext, configures the engine and writes the output. Irq objects fill a dense list
 * ordered by interrupt number and offer padding helpers the template can use to align columns.
 * Failures are not thrown to the caller but shown later as error dialogs on the UI thread.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Core;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.IInterruptType;
import fr.ac6.mcu.ide.core.svd.IPeripheralType;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.VelocityException;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Project startup generator
 */
public class MCUStartupGenerator implements IStartupGenerator {

	private static String STARTUP_FILENAME = "startup_stm32"; //$NON-NLS-1$
	private static String STARTUP_FILENAME_EXTENSION = ".s"; //$NON-NLS-1$
	private static String BARE_PROJECT_DIRECTORY = "bare_project"; //$NON-NLS-1$
	private static String STARTUP_TEMPLATE = "startup.vm"; //$NON-NLS-1$

	/**
	 * Project whose workspace location receives the generated files; set only by the public
	 * constructor.
	 */
	private IProject project;
	
	private MCUStartupGenerator() {
		//unused
	}
	
	public MCUStartupGenerator(IProject project) {
		this.project = project;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.engine.IStartupGenerator#generate(fr.ac6.mcu.ide.core.Mcu)
	 */
	@Override
	public void generate(Mcu mcu) {
		ArrayList<Core> listCores = mcu.getListCores();
		// A multicore MCU gets one startup file per core; otherwise a single file is generated
		// with a null core in the context.
		if(listCores != null && !listCores.isEmpty()) {
			for(Core core: listCores) {
				doGenerate(mcu, core);
			}
		}else {
			doGenerate(mcu, null);
		}
	}

	
	public void doGenerate(Mcu mcu, Core core) {
		File generatedStartupFile = null;

		if (core != null) {
			// Per-core files go under a directory named after the core, e.g. short name X gives
			// X/startup/startup_stm32X.s relative to the project.
			generatedStartupFile = project.getFile(core.getShortCoreName() + File.separator + "startup" + File.separatorChar + STARTUP_FILENAME + core.getShortCoreName() + STARTUP_FILENAME_EXTENSION).getLocation().toFile(); //$NON-NLS-1$
		} else {
			generatedStartupFile = project.getFile("startup" + File.separator + STARTUP_FILENAME + STARTUP_FILENAME_EXTENSION).getLocation().toFile(); //$NON-NLS-1$
		}

		Thread thread = Thread.currentThread();
		// The caller's context class loader is saved so the finally block can restore it whatever
		// happens during generation.
		ClassLoader loader = thread.getContextClassLoader();
		try {
			VelocityContext templateContext = getTemplateContext(mcu, core, generatedStartupFile);
			if (templateContext == null) {
				PlatformUI.getWorkbench()
				.getDisplay()
				.asyncExec(new Runnable() {
					@Override
					public void run() {
						MCUIdePlugin.errorDialog(Display.getDefault().getActiveShell(),UiMessages.StartupGenerator_Error_Dialog_Title, UiMessages.StartupGenerator_Error_InvalidTemplateContext_Dialog_Text, new IOException());
					}
				});
			}
			VelocityEngine templateEngine = new VelocityEngine();

			// Velocity resolves classes such as the log system named below by name, so the context
			// loader is switched to the one that loaded Velocity.
			thread.setContextClassLoader(templateEngine.getClass().getClassLoader());
			templateEngine.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogSystem"); //$NON-NLS-1$
			// Templates are looked up by file name inside the bare_project directory of the plugin
			// resources.
			templateEngine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_PATH, getStartupTemplateRepository().getAbsolutePath());

			templateEngine.init();
			// Opening the writer creates or truncates the target file; a missing parent directory
			// surfaces as an IOException handled below.
			PrintWriter writer = new PrintWriter(generatedStartupFile);
			try {
				templateEngine.mergeTemplate(getStartupTemplateFile(), "UTF-8", templateContext, writer); //$NON-NLS-1$
			} finally {
				writer.close();
			}
		} catch (org.apache.velocity.exception.ResourceNotFoundException e1) {
			popupErrorDialog(e1, UiMessages.StartupGenerator_Error_MissingTemplate_Dialog_Text);
		} catch (org.apache.velocity.exception.ParseErrorException e2) {
			popupErrorDialog(e2, UiMessages.StartupGenerator_Error_InvalidTemplate_Dialog_Text);
		} catch (org.apache.velocity.exception.MethodInvocationException e3) {
			popupErrorDialog(e3, UiMessages.StartupGenerator_Error_InvalidTemplate_Dialog_Text);
		} catch (org.apache.velocity.exception.VelocityException e4) {
			// Reached only by Velocity errors other than the three more specific subclasses caught
			// before it.
			popupErrorDialog(e4, UiMessages.StartupGenerator_Error_VelocityInitialization_Dialog_Text);
		} catch (URISyntaxException e5) {
			popupErrorDialog(e5, UiMessages.StartupGenerator_Error_IOAccess_Dialog_Text);
		} catch (IOException e6) {
			popupErrorDialog(e6, UiMessages.StartupGenerator_Error_IOAccess_Dialog_Text);
		} finally {
			// Restores the caller's class loader on success and on every caught failure.
			thread.setContextClassLoader(loader);
		}

	}

	/**
	 * Builds the template variables; the interrupt list stays empty when no CMSIS device can be
	 * loaded for this MCU and core.
	 */
	private VelocityContext getTemplateContext(Mcu mcu, Core core, File generatedStartupFile) {
		VelocityContext ctx = new VelocityContext();
		ctx.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())); //$NON-NLS-1$ //$NON-NLS-2$
		ctx.put("mcu", mcu); //$NON-NLS-1$
		ctx.put("core", core); //$NON-NLS-1$
		ctx.put("file", generatedStartupFile); //$NON-NLS-1$

		// set interrupt handlers
		Device d = MCUIdeResources.loadCMSISDevice(mcu, core);
		List<Irq> interruptDescriptionList = new ArrayList<Irq>();
		if(d != null) {
			// A TreeMap keyed by interrupt number keeps entries ordered; when two peripherals
			// declare the same number, the one seen last replaces the earlier entry.
			Map<Integer,Irq> interruptDesctiptionMap = new TreeMap<Integer, Irq>();
			int _lastInterruptValue = Integer.MIN_VALUE;
			for(IPeripheralType p: d.getListPeripherals()) {
				for(IInterruptType i:p.getListInterrupts()) {
					interruptDesctiptionMap.put(i.getValue(),new Irq(i));
					if(i.getValue() > _lastInterruptValue) {
						_lastInterruptValue = i.getValue();
					}
				}
			}
			final int lastInterruptValue = _lastInterruptValue;
			// a device without interrupts gives an empty list
			List<Irq> _interruptDescriptionList = new Vector<Irq>() {{setSize(Math.max(lastInterruptValue + 1, 0));}};
			for(Integer value:interruptDesctiptionMap.keySet()) {
				// Each interrupt is stored at the index equal to its number, so the list position
				// matches the vector slot.
				_interruptDescriptionList.set(value, interruptDesctiptionMap.get(value));
			}
			interruptDescriptionList = _interruptDescriptionList;

		// current implementation does not support holes
		for(int i=0;i<interruptDescriptionList.size();i++) {
			// Slots with no declared interrupt receive a placeholder named "0" and described
			// "Reserved"; e.g. numbers 0, 2 and 5 give a list of six entries where 1, 3 and 4 are
			// placeholders.
			if(interruptDescriptionList.get(i) == null) {
				interruptDescriptionList.set(i, new Irq(i));
			}
		}

		}
		ctx.put("interruptDescriptionList",interruptDescriptionList); //$NON-NLS-1$
		return ctx;
	}

	/**
	 * One vector table entry exposed to the template: number, handler name and description, with
	 * helpers that pad text to the widest entry of a given collection.
	 */
	public class Irq {
		private int value;
		private String name;
		private String description;

		private Irq() { //not called
		}

		/**
		 * Place holder constructor
		 * @param i
		 */
		public Irq(int i) {
			value = i;
			name = "0"; //$NON-NLS-1$
			description = "Reserved"; //$NON-NLS-1$
		}

		/**
		 * actual constructor
		 * @param i
		 */
		public Irq(IInterruptType i) {
			value = i.getValue();
			name = i.getName();
			description = i.getDescription();
		}

		public int getValue() { 
			return value;
		}

		public String getName() {
			return name;
		}

		/**
		 * Pads this entry's name, with the suffix appended when applySuffix is set, to the longest
		 * name-plus-suffix width in irqs; e.g. names WWDG and RTC with suffix _IRQHandler give
		 * width 15, so RTC alone is padded to 15 characters.
		 */
		public String getFormattedName(Collection<Irq> irqs, String suffix, boolean applySuffix) {
			return String.format(getNameAlignmentFormatPattern(irqs, suffix),getName() + (applySuffix? suffix : "")); //$NON-NLS-1$
		}

		/**
		 * Width counts the suffix for every entry even when the caller does not append it, so
		 * columns stay aligned across both forms.
		 */
		private String getNameAlignmentFormatPattern(Collection<Irq> irqs, String suffix) {
			int maxNameLength = Integer.MIN_VALUE;
			for(Irq irq: irqs) {
				int irqNameLength = (irq.getName() + suffix).length();
				if(irqNameLength > maxNameLength) {
					maxNameLength = irqNameLength;
				}
			}
			return "%-" + maxNameLength + "s"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Pads the description to the longest description in irqs so later columns line up.
		 */
		public String getFormattedDescription(Collection<Irq> irqs) {
			return String.format(getDescriptionAlignmentFormatPattern(irqs),getDescription());
		}

		private String getDescriptionAlignmentFormatPattern(Collection<Irq> irqs) {
			int maxDescriptionLength = Integer.MIN_VALUE;
			for(Irq irq: irqs) {
				int irqDescriptionLength = irq.getDescription().length();
				if(irqDescriptionLength > maxDescriptionLength) {
					maxDescriptionLength = irqDescriptionLength;
				}
			}
			return "%-" + maxDescriptionLength + "s"; //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Runs the dialog asynchronously on the display thread, so generation does not wait for the
	 * user and may continue with the next core.
	 */
	private void popupErrorDialog(final Exception e, final String errorMsg) {
		// popup an Error dialog to signal exception
		PlatformUI.getWorkbench().getDisplay()
		.asyncExec(new Runnable() {

			@Override
			public void run() {
				// The shell is looked up when the dialog runs, not when the error occurred.
				final Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MCUIdePlugin.errorDialog(activeShell, UiMessages.StartupGenerator_Error_Dialog_Title, errorMsg, e);					
			}
		});
	}


	/**
	 * Resolved anew on each call from the plugin's resource location.
	 */
	private static File getStartupTemplateRepository() throws URISyntaxException, IOException {
		return new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
	}

	/**
	 * Accessor 
	 * @return
	 */
	public String getStartupTemplateFile() {
		return STARTUP_TEMPLATE;
	}

}
