package ji.io;

import java.io.File;
import java.io.IOException;

/**
 * Visit a directory tree.
 * To visit a tree, you create a FileVisitor and pass it into DirectoryWalker.walkFileTree
 */
public interface FileVisitor {
  /**
   * An enumerator representing the result of a FileVisitor callback method
   */
  public enum Result { CONTINUE, EXIT, SKIP_SUBTREE, SKIP_SIBLINGS }

    /**
     * Invoked for a directory before entries in the directory are visited.
     *
     * @throws IOException
     */
    Result preVisitDirectory(File dir, DirectoryWalker.FileAttributes attributes) throws IOException;

    /**
     * Invoked for a file in a directory.
     *
     * @throws IOException
     */
    Result visitFile(File file, DirectoryWalker.FileAttributes attributes) throws IOException;

    /**
     * Invoked for a file that could not be visited.
     *
     * @throws IOException
     */
    FileVisitor.Result visitFileFailed(File file, IOException exc) throws IOException;

    /**
     * Invoked for a directory after entries in the directory, and all of their
     * descendants, have been visited.
     *
     * @throws IOException
     */
    FileVisitor.Result postVisitDirectory(File dir, IOException exc) throws IOException;
}
