/*
 * Provides a non-reentrant Lock backed by an operating-system file lock on a lock file inside a
 * directory, named ".lock" unless given otherwise. lock() opens the file, notes its file key,
 * blocks for the channel lock, and then confirms that the same file still exists. If it does not,
 * lock() releases the lock and retries after waiting up to 100 ms on a monitor shared by every
 * instance. unlock() releases the lock, closes the channel, deletes the file and wakes those
 * waiters. A thread-local set records which lock files the current thread holds.
 */
package ji.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import valritor.logging.jiLogManager;

public class DirectoryLock implements Lock {
  private FileChannel lockFile;
  private FileLock fileLock;

  private File lockFilename;

  /**
   * Lock files the current thread holds, used to refuse re-entrant lock calls.
   */
  private static final ThreadLocal<Set<File>> local = new ThreadLocal<Set<File>> () {
    @Override
    protected  Set<File> initialValue() {
      return new HashSet<File>();
    };
  };

  public DirectoryLock(File dir, String filename) {
    lockFilename = new File(dir, filename);
  }

  public DirectoryLock(File dir) {
    this(dir, ".lock");
  }

  @Override
  public void lock() {
    boolean doPerfTest = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE);
    long before = doPerfTest ? System.currentTimeMillis() : 0;

    // A second lock from the same thread would otherwise wait forever, since the retry loop treats
    // OverlappingFileLockException as another holder.
    if (local.get().contains(lockFilename)) throw new IllegalStateException("This lock doesn't support re-entrancy");

    try {
      for (;;) {
        // Opening with "rw" creates the file if it is missing, and each attempt gets a fresh
        // channel.
        lockFile = new RandomAccessFile(lockFilename, "rw").getChannel();
        // Read before blocking, so it identifies the file that this channel actually opened.
        Object key = fileKey();

        try {
          fileLock = lockFile.lock();

          // If unlock() in another holder deleted the file while we waited, our lock is on an
          // orphaned file (even if another holder has made a new one since), so release and retry.
          if (lockFilename.exists() && Objects.equals(key, fileKey())) {
            local.get().add(lockFilename);
            return;
          } else {
            fileLock.release();
            fileLock = null;
            lockFile.close();
            lockFile = null;
          }
        } catch(OverlappingFileLockException e) {
          // Have to treat this as blocking on some other thread
          if (lockFile != null) lockFile.close();
          lockFile = null;
          fileLock = null;
        }

        // The wait is cut short by notifyAll in unlock() within this JVM; otherwise the attempt
        // repeats after 100 ms.
        synchronized (LOCK) {
          try {
            LOCK.wait(100);
          } catch (InterruptedException e) {
            // Ignore
          }
        }
      }
    } catch (FileNotFoundException e) {
      // Raised when the lock file cannot be opened or created, for example when dir does not
      // exist.
      throw new DirectoryNotFoundForLockException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (doPerfTest) {
        jiLogManager.logText("", "Directory Lock took " + (System.currentTimeMillis() - before) + "ms");
      }
    }
  }

  private Object fileKey() {
    try {
      // Returns null when the attributes cannot be read, such as when the file is absent.
      return Files.readAttributes(lockFilename.toPath(), BasicFileAttributes.class).fileKey();
    } catch (IOException e) {
      return null;
    }
  }

  public class DirectoryNotFoundForLockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DirectoryNotFoundForLockException(FileNotFoundException e) {
      super(e);
    }
  }

  @Override
  public void lockInterruptibly() throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean tryLock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlock() {
    try {
      if (null != fileLock) {
        fileLock.release();
        fileLock = null;
      }

      if (null != lockFile) {
        lockFile.close();
        lockFile = null;
      }
      // Deleting the file makes any holder still blocked on the old file fail its key check and
      // retry.
      lockFilename.delete();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // Runs even when release or close throws, so the thread's record is cleared; the ThreadLocal
      // is removed once empty.
      local.get().remove(lockFilename);
      if (local.get().isEmpty()) {
        local.remove();
      }

      synchronized (LOCK) {
        LOCK.notifyAll();
      }
    }
  }

  @Override
  public Condition newCondition() {
    throw new UnsupportedOperationException();
  }

  /**
   * A static monitor shared by all instances, used only for the wait and notify between attempts.
   */
  private static final Object [] LOCK = new Object[0];


}
