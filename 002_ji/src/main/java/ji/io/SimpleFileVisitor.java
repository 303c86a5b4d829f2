package ji.io;

import java.io.File;
import java.io.IOException;

/**
 * A simple visitor of files with default behavior to visit all files and
 * re-throw I/O errors. Use to just traverse a directory.
 */
public class SimpleFileVisitor implements FileVisitor{

    /**
     * {@inheritDoc}
     */
    @Override
    public Result preVisitDirectory(File dir, DirectoryWalker.FileAttributes attrs) throws IOException{
        return Result.CONTINUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result visitFile(File file, DirectoryWalker.FileAttributes attrs) throws IOException{
        return Result.CONTINUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result visitFileFailed(File file, IOException exc) throws IOException{
        // Any failure to visit a file stops the walk by rethrowing.
        throw exc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result postVisitDirectory(File dir, IOException exc) throws IOException{
        // A directory that ended with an error stops the walk.
        if (exc != null)
            throw exc;
        return Result.CONTINUE;
    }

}
