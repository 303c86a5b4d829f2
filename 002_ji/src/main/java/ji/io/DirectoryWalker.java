/*
 * Walks a file tree depth-first without recursion and reports each step to a FileVisitor. A stack
 * of DirectoryNode entries holds, for each open directory, the iterator over its children. visit()
 * turns a file into an event and pushes a node when it enters a directory. next() pulls the top
 * node's next child, or pops the node and emits a tail event once its children are used up or
 * skipped. walkFileTree drives this loop, sends each event to the matching visitor callback, and
 * uses the result to pop, skip or stop.
 */
package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class encapsulates the algorithm for walking directories,
 * on which our client can place a FileVisitor.
 */
public class DirectoryWalker {
  /**
   * One step of the walk: entering a directory, leaving it, or reaching an entry; error is set
   * only for entries that could not be read.
   */
  static class DirectoryEvent {
    enum Event {HEAD_DIRECTORY, TAIL_DIRECTORY, ENTRY}

    private final Event type;
    private final File file;
    private final FileAttributes attrs;
    private final IOException error;

    private DirectoryEvent(Event type, File file, FileAttributes attrs, IOException error) {
      this.type = type;
      this.file = file;
      this.attrs = attrs;
      this.error = error;
    }

    private DirectoryEvent(Event type, File file, FileAttributes attrs) {
      this(type, file, attrs, null);
    }

    private DirectoryEvent(Event type, File file, IOException error) {
      this(type, file, null, error);
    }

    private Event type() {
      return type;
    }

    private File file() {
      return file;
    }

    private FileAttributes attributes() {
      return attrs;
    }

    private IOException exception() {
      return error;
    }
  }

  /**
   * Compared against the stack size. With 0, start is reported as a plain entry; with 1, start's
   * children are reported but none of them are entered.
   */
  private final int maxDepth;
  private final ArrayDeque<DirectoryNode> stack = new ArrayDeque<DirectoryNode>();

  public DirectoryWalker(int maxDepth ) {
    this.maxDepth = maxDepth;
  }

  /**
   * Used when preVisitDirectory skips a directory just pushed, which drops it without a tail
   * event.
   */
  private void pop() {
    if (!stack.isEmpty()) stack.pop();
  }

  /**
   * Returns null once the stack is empty, which ends the walk. The loop repeats only when visit()
   * swallows a SecurityException by returning null.
   */
  private DirectoryEvent next() {
    DirectoryNode top = stack.peek();
    if (top == null) {
      return null;
    }

    do {
      File next = null;

      // A skipped node yields no more children, so its tail event follows at once.
      if (!top.skipped()) {
        Iterator<File> iterator = top.iterator();
        if (iterator.hasNext()) {
          next = iterator.next();
        }
      }

      if (next == null) {
        stack.pop();
        // This is the only place tail events are made, and they carry no exception, so
        // postVisitDirectory always receives null.
        return new DirectoryEvent(DirectoryEvent.Event.TAIL_DIRECTORY, top.directory(), null, null);
      }

      DirectoryEvent event = visit(next, true);
      if (event != null) {
        return event;
      }

    } while (true);
  }

  private void skipSiblings() {
    if (!stack.isEmpty()) {
      // Marks only the innermost open directory; its remaining children are not visited, but its
      // tail event is still produced.
      stack.peek().skip();
    }
  }

  /**
   * Both callers pass ignoreErrors as true, so a SecurityException drops the file silently instead
   * of propagating.
   */
  private DirectoryEvent visit(File file, boolean ignoreErrors) {
      FileAttributes attributes;
      try {
        attributes = this.getAttributes(file);
      } catch (IOException e) {
        return new DirectoryEvent(DirectoryEvent.Event.ENTRY, file, e);
      } catch (SecurityException e) {
          if (ignoreErrors)
              return null;
          throw e;
      }

      // Is this a directory, and if so have we reached the maximum
      // depth ?
      if ( (stack.size() < maxDepth) && attributes.isDirectory()) {

        // Entered only for directories while fewer than maxDepth directories are open.
        File[] children;
        try {
          children = file.listFiles();
          // listFiles returns null on failure; the directory is then reported through
          // visitFileFailed and gets neither a head event nor a tail event.
          if (children == null) throw new IOException("IO error enumerating directory children");
        } catch (IOException e) {
          return new DirectoryEvent(DirectoryEvent.Event.ENTRY, file, e);
        } catch (SecurityException e) {
            if (ignoreErrors)
                return null;
          throw e;
        }
        // Pushed before the head event is returned, so next() walks this directory's children.
        stack.push(new DirectoryNode(file, children));
        return new DirectoryEvent(DirectoryEvent.Event.HEAD_DIRECTORY, file, attributes);
      } else {
        return new DirectoryEvent(DirectoryEvent.Event.ENTRY, file, attributes);
      }
  }

  private FileAttributes getAttributes(final File f) throws IOException {
    // The values are read once here, so the attributes are a snapshot that later changes on disk
    // do not update.
    final long length = f.length();
    final long lastModified = f.lastModified();
    final boolean isFile = f.isFile();
    final boolean isDir = f.isDirectory();

    // Just wrap the File as a FileAttributes
    return new FileAttributes() {
      @Override public long size() {
        return length;
      }

      @Override public long lastModifiedTime() {
        return lastModified;
      }

      @Override public boolean isFile() {
        return isFile;
      }

      @Override public boolean isDirectory() {
        return isDir;
      }
    };
  }

  public static interface FileAttributes {
    long size();
    long lastModifiedTime();
    boolean isFile();
    boolean isDirectory();
  }

  /**
   * Holds one open directory and the position reached among its children.
   */
  private static class DirectoryNode {
    private final File dir;
    private boolean skipped;
    private Iterator<File> iterator;

    private DirectoryNode(File dir, File[] files) {
      this.dir = dir;
      // Children are visited in the order listFiles returned them, with no sorting.
      iterator = Arrays.asList(files).iterator();
    }

    public Iterator<File> iterator() {
      return iterator;
    }

    private File directory() {
      return dir;
    }

    private void skip() {
      skipped = true;
    }

    private boolean skipped() {
      return skipped;
    }
  }

  /**
   * Walk a file tree, acting on the files and directories.
   *
   * @param start The directory from which to walk the tree
   * @param maxDepth The maximum depth to walk
   * @param visitor The visitor to act on files and directories
   * @return The <tt>File</tt> passed in as <tt>start</tt>
   *
   * @throws IOException
   */
  public static File walkFileTree(File start, int maxDepth, FileVisitor visitor) throws IOException {
    DirectoryWalker walker = new DirectoryWalker(maxDepth);

    // The start file is handled like any other, so a plain file produces a single entry event and
    // the walk ends.
    DirectoryEvent event = walker.visit(start, /*ignoreErrors*/ true);

    do {
      FileVisitor.Result result = null;
      switch (event.type()) {
        case HEAD_DIRECTORY:
          result = visitor.preVisitDirectory(event.file(), event.attributes());
          // Popping the just-pushed node skips its children and its tail event. For SKIP_SIBLINGS,
          // the check below then marks the parent's node.
          if ((result == FileVisitor.Result.SKIP_SUBTREE) || (result == FileVisitor.Result.SKIP_SIBLINGS))
              walker.pop();
          break;

        case ENTRY:
          IOException e = event.exception();
          if (e == null) {
            result = visitor.visitFile(event.file(), event.attributes());
          } else {
            result = visitor.visitFileFailed(event.file(), e);
          }
          break;

        case TAIL_DIRECTORY:
          result = visitor.postVisitDirectory(event.file(), event.exception());
          // The directory's node is already popped here, so without this change skipSiblings would
          // cut short the parent's remaining entries.
          if (result == FileVisitor.Result.SKIP_SIBLINGS)
              result = FileVisitor.Result.CONTINUE;
          break;

        default:
          throw new IllegalStateException("Unexpected state");
      }

      // Returns at once, so directories still open get no postVisitDirectory call.
      if (result == FileVisitor.Result.EXIT) {
        return start;
      }

      if (result == FileVisitor.Result.SKIP_SIBLINGS) {
        walker.skipSiblings();
      }

      event = walker.next();
    } while (event != null);

    return start;
  }
}
