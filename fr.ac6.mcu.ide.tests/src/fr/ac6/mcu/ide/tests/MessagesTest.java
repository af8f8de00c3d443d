package fr.ac6.mcu.ide.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.ui.UiMessages;

/**
 * Every message of {@link UiMessages} gets its text from UiMessages.properties: NLS leaves a
 * "NLS missing message" marker in a field whose key is missing.
 */
public class MessagesTest {

	@Test
	public void everyMessageHasItsKey() throws Exception {
		List<String> missing = new ArrayList<>();
		// getFields returns only public fields, including inherited ones.
		for (Field field : UiMessages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				String value = (String) field.get(null);
				// A null field counts as missing too, as well as a field holding NLS's marker.
				if (value == null || value.startsWith("NLS missing message")) {
					missing.add(field.getName());
				}
			}
		}
		assertEquals(List.of(), missing);
	}
}
