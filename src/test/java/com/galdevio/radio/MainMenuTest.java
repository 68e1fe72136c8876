package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/** Starts the app as the host does and prints the main menu; the README's start command. */
	@Test
	public void listsTheScreensByTitleAndOpensTheOneChosen() {
		Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.galdevio.radio");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, start).setup().get();
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Main menu:");
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));
		int website = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Website774964.class.getName());
		assertEquals("Web Site", list.getItemAtPosition(website).toString());

		list.performItemClick(null, website, website);
		assertEquals(Website774964.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
