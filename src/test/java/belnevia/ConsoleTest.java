package belnevia;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

// Opens a real Console window, so it needs a display (xvfb-run).
public class ConsoleTest {

    private static void press(Robot robot, int key) {
	robot.keyPress(key);
	robot.keyRelease(key);
	robot.waitForIdle();
	robot.delay(200);
    }

    @Test
    public void showsTextInTheWindowAndTheTraceLog() throws Exception {
	// The log path is Console's own; on this system it is one file name in the working directory.
	File log = new File("C:\\Documents and Settings\\Administrator\\Desktop\\console.txt");
	Console console = new Console(400, 200);
	TextArea text = (TextArea) console.getComponent(0);
	console.println("connected");
	console.println(42);
	console.print(7L);
	console.print(1.5);
	console.println((Object) Arrays.asList("a", "b"));
	assertEquals("connected\n42\n71.5[a, b]\n", text.getText());
	// each call writes its own log line
	assertEquals("connected\n\n42\n\n7\n1.5\n[a, b]\n\n", new String(Files.readAllBytes(log.toPath())));

	Robot robot = new Robot();
	robot.waitForIdle();
	Point at = text.getLocationOnScreen();
	robot.mouseMove(at.x + 20, at.y + 20);
	robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	robot.waitForIdle();
	press(robot, KeyEvent.VK_X);
	assertEquals("connected\n42\n71.5[a, b]\n", text.getText());
	press(robot, KeyEvent.VK_C);
	assertEquals("", text.getText());

	console.print("after");
	assertEquals("after", text.getText());
	console.close();
	assertFalse(console.isVisible());
	console.dispose();
    }
}
