/*
 * Keeps a stack of list scroll positions (item index and pixel offset), top first, and converts it
 * to and from a string for persistence. peek and pop on an empty stack return the shared EMPTY
 * position instead of throwing. toString writes top first and load appends in reading order, so a
 * round trip keeps the order: a stack of (5,12) over (0,0) becomes "5,12;0,0".
 */
package callenia.music.mini.browse;

import java.util.Iterator;
import java.util.LinkedList;

public class PositionStack {
    public static final Position EMPTY = new Position(0, 0);
    private final LinkedList<Position> stack;
    public static class Position {
        public int index;
        public int offset;
        public Position(int index, int offset) {
            this.index = index;
            this.offset = offset;
        }
    }
    public PositionStack() {
        this.stack = new LinkedList<>();
    }
    public void pushDefault() {
        // Pushes the shared EMPTY instance itself rather than a copy.
        stack.addFirst(EMPTY);
    }
    // format: "index,offset;index,offset;..."
    public void load(String data) {
        stack.clear();
        if (data != null) {
            // Input that is not in the format throws: a non-number gives NumberFormatException, a
            // missing comma an index error.
            String[] elements = data.split(";");
            for (String e : elements) {
                String[] parts = e.split(",");
                stack.add(new Position(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
            }
        }
    }
    public void push(Position position) {
        stack.addFirst(position);
    }
    public Position peek() {
        return isEmpty() ? EMPTY : stack.getFirst();
    }
    public void replaceTop(Position value) {
        // On an empty stack pop removes nothing, so this acts as a plain push.
        pop();
        push(value);
    }
    public Position pop() {
        return isEmpty() ? EMPTY : stack.removeFirst();
    }
    public boolean isEmpty() {
        return stack.isEmpty();
    }
    @Override
    public String toString() {
        // Returning null here pairs with load(null), which leaves the stack empty.
        if (stack.isEmpty()) return null;
        StringBuilder b = new StringBuilder();
        Iterator<Position> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Position position = iterator.next();
            b.append(position.index);
            b.append(",");
            b.append(position.offset);
            b.append(";");
        }
        // Drops the trailing ';' after the last position.
        b.deleteCharAt(b.length() - 1);
        return b.toString();
    }
}
