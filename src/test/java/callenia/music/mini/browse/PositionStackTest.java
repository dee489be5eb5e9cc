/*
 * Checks PositionStack's order and its text form. A new stack prints null and pops EMPTY, and
 * replaceTop and pushDefault build the entries. toString lists the entries top first as
 * index,offset pairs joined by semicolons, and load rebuilds the same stack from that text or
 * empties it for null.
 */
package callenia.music.mini.browse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The browser keeps each open folder's scroll place here and saves it as text across restarts. */
public class PositionStackTest {
    @Test
    public void savedPlacesComeBackInTheirOrderAndAnEmptyStackGivesTheTop() {
        PositionStack stack = new PositionStack();
        assertNull(stack.toString());
        assertSame(PositionStack.EMPTY, stack.pop());
        stack.replaceTop(new PositionStack.Position(3, 10));
        stack.pushDefault();
        stack.replaceTop(new PositionStack.Position(7, -4));
        assertEquals("7,-4;3,10", stack.toString());

        PositionStack restored = new PositionStack();
        restored.load(stack.toString());
        assertEquals(7, restored.pop().index);
        // After 7,-4 is popped, peek shows the 3,10 entry below it without removing it.
        assertEquals(10, restored.peek().offset);
        restored.pop();
        assertSame(PositionStack.EMPTY, restored.peek());
        restored.load(null);
        assertSame(PositionStack.EMPTY, restored.peek());
    }
}
