package ji.server.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ji.logging.TraceLogger;
import ji.util.jiSystemInfoUtil;

import valritor.logging.LogLineGenerator;

/**
 * Chooses which engine build from a factory table fits the running server.
 */
public abstract class ExternalPlatformFactory
{
  // Engine type in the factory properties (Redaction, Exporter)
  public static enum ExternalPlatformType
  {
    REDACTION_ENGINE("PDF Redaction Engine"),
    PDFRE_EXPORTER("PDF Rendition Engine");

    private String label;

    private ExternalPlatformType(String label)
    {
      this.label = label;
    }
    public String getLabel()
    {
      return label;
    }
  };

  // Platform names
  public static final String WIN32_X86 = "win32-x86";
  public static final String LINUX26_X86_64 = "linux26-x86_64";
  public static final String AIX_POWERPC = "aix-powerpc";

  /**
   * Indexes into the platform detail rows
   */
  protected static final int INDEX_PLATFORM = 0;
  /**
   * Row positions shared by the subclasses' tables; position 5 is not read.
   */
  protected static final int INDEX_OS = 1;
  protected static final int INDEX_ARCH = 2;
  protected static final int INDEX_OSVERSION_START = 3;
  protected static final int INDEX_OSVERSION_END = 4;

  protected static final int INDEX_ENGINE_EXECUTABLE = 6;
  // The list of executables that need to be launched alongside the engine
  protected static final int INDEX_ENGINE_ADDITION_EXECUTABLES = 7;
  protected static final int INDEX_RESOURCE_ZIP = 8;
  protected static final int INDEX_ENGINE_VERSION = 9;
  protected static final int INDEX_ENGINE_VERSION_SUBDIR = 10;
  protected static final int INDEX_LIBRARY_RESOURCE_SUBDIR = 11;
  protected static final int INDEX_LIBRARY_LIB_SUBDIR = 12;
  protected static final int INDEX_FULLQUALIFIED_PATH = 13;
  protected static final int INDEX_LICENSE_STRING = 14;
  protected static final int INDEX_LICENSE_PATH = 15;

  /**
   * Filters by OS, then architecture index by index, then OS version; returns null when nothing
   * fits or when any step throws.
   */
  public final static IExternalPlatform getExternalPlatform(
    ExternalPlatformType extPlatform,
    Map<String, IExternalPlatform> /*<platName, ExtPlat>*/map,
    TraceLogger tl)
  {
    try
    {
      // Identify current OS
      List <IExternalPlatform>possiblePlatforms = new ArrayList<IExternalPlatform>(map.values());
      final String currentOS = jiSystemInfoUtil.getStandardOperatingSystemStr();
      
      // Remove all possible engines that the current server can't run
      for (int i = possiblePlatforms.size() - 1; i >= 0; i--)
      {
        final IExternalPlatform possiblePlatform = possiblePlatforms.get(i);
        // Each platform OS must be non-null, or equals throws and the method gives null.
        if (!(possiblePlatform.getOS().equals(currentOS)))
        {
          possiblePlatforms.remove(i);
        }
      }

      // No platforms that can be run by this server
      if (possiblePlatforms.isEmpty())
      {
        tl.traceLog(new LogLineGenerator()
        {
          @Override
          public String generateLogLine()
          {
            return "Could not find any possible " + extPlatform.getLabel() + " for OS: " + currentOS;
          }
        });
        return null;
      }

      // Only 1 possible platform, return it
      if (possiblePlatforms.size() == 1)
      {
        final IExternalPlatform p =  possiblePlatforms.get(0);
        tl.traceLog(new LogLineGenerator()
        {
          @Override
          public String generateLogLine()
          {
            return "Found " + extPlatform.getLabel() + " for OS " + currentOS + ": " + p.getPlatformName();
          }
        });
        return p;
      }
      
      // There are multiple platforms that could be installed on this server
      // Logic will search for the platform by taking a step through each architecture.
      // See below for more details.
      tl.traceLog(new LogLineGenerator()
      {
        @Override
        public String generateLogLine()
        {
          return "Number of possible " + extPlatform.getLabel() + " for OS " + currentOS + ": " + possiblePlatforms.size();
        }
      });
      final String standardArchitectureName = jiSystemInfoUtil.getStandardArchitectureName(tl);
      List<IExternalPlatform> architecturePlatforms = null;
      // Index i takes only platforms listing at least i+1 architectures; the loop ends when none
      // do.
      for (int i = 0; (architecturePlatforms = getArchitecturePlatforms(possiblePlatforms, i)) != null; i++)
      {
        final int logArchitectureIndex = i;
        final int numArchPlatforms = architecturePlatforms.size(); // log only
        // Remove all platforms based on current server at each architecture index
        // For eg - 64 bit machine, array index 0.
        // Look for 64 bit option first (if one does not exist) proceed to next array index (32).
        // Remove all platforms not containing current server
        tl.traceLog(new LogLineGenerator()
        {
          @Override
          public String generateLogLine()
          {
            return "Architecture Check Index " + logArchitectureIndex + " has found " + numArchPlatforms + " possible platforms";
          }
        });
        for (int jj = architecturePlatforms.size() - 1; jj >= 0; jj--)
        {
          final IExternalPlatform possiblePlatform = architecturePlatforms.get(jj);
          // Keeps builds whose i-th preferred architecture is this server's, so a 64 bit build
          // wins over a 32 bit one at a lower index.
          if (!(possiblePlatform.getArchitecture(i).equals(standardArchitectureName)))
          {
            architecturePlatforms.remove(jj);
          }
        }

        // Remove all platforms that are not the current server OS version
        tl.traceLog(new LogLineGenerator()
        {
          @Override
          public String generateLogLine()
          {
            // This count was taken before filtering, so it shows the same number as the line
            // above.
            return "Architecture Check Index " + logArchitectureIndex + " has reduced the found platforms to " + numArchPlatforms;
          }
        });
        if (!architecturePlatforms.isEmpty())
        {
          // Range of versions are supported with the same build
          for (int aa = architecturePlatforms.size() - 1; aa >= 0; aa--)
          {
            final IExternalPlatform possiblePlatform = architecturePlatforms.get(aa);

            if (!isOSVersionInRange(possiblePlatform))
            {
              architecturePlatforms.remove(aa);
            }
          }

          // No platforms that match current server, OS and Architecture
          if (architecturePlatforms.isEmpty())
          {
            // no possible platforms
            tl.traceLog(new LogLineGenerator()
            {
              @Override
              public String generateLogLine()
              {
                return "No possible " + extPlatform.getLabel() + " Engines for architecture index " + logArchitectureIndex;
              }
            });
            // No match at this index; go on to the next preference.
            continue;
          }
          else // At least one possible Platform
          {
            // Tested on the count before filtering, so this may log even when one platform is
            // left.
            if (numArchPlatforms > 1)
            {
              // oops, too many options
              tl.log("After OS Version Check, the number of possible " + extPlatform.getLabel() + " Engines is " +
                architecturePlatforms.size() + " - using first in list.");
            }
          }
          // Several matches are not ranked; the first in the list is used.
          final IExternalPlatform engineToUse = architecturePlatforms.get(0);
          tl.log(extPlatform.getLabel() + " Engine to be used is " + engineToUse.getPlatformName());
          return engineToUse;
        }
      }
    }
    catch (Exception e)
    {
      tl.log("Could not install " + extPlatform.getLabel() + " Engine: ", e);
    }
    tl.log("Could not find a " + extPlatform.getLabel() + " Engine");
    return null;
  }

  private final static List<IExternalPlatform> getArchitecturePlatforms(
    List<IExternalPlatform> list, int archIndex)
  {
    List<IExternalPlatform> output = null;
    for (int j = list.size() - 1; j >= 0; j--)
    {
      IExternalPlatform plat = list.get(j);
      if (plat.getNumArchitectures() > archIndex)
      {
        if (output == null)
        {
          output = new ArrayList<IExternalPlatform>();
        }
        output.add(plat);
      }
    }
    return output;
  }

  /**
   * Checks the server OS version against the build's start and end bounds, which may hold -1.
   */
  private final static boolean isOSVersionInRange(IExternalPlatform pdfRedactionPlatform)
  {
    // Range of versions are supported with the same build
    String currentOSVersion = jiSystemInfoUtil.getOSVersion();
    if (jiSystemInfoUtil.isVersionStrEqualOrGreater(
      currentOSVersion, pdfRedactionPlatform.getStartOSVersionMajor(), pdfRedactionPlatform.getStartOSVersionMinor()) &&
      jiSystemInfoUtil.isVersionStrEqualOrLess(
        currentOSVersion, pdfRedactionPlatform.getEndOSVersionMajor(), pdfRedactionPlatform.getEndOSVersionMinor()))
    {
      // current os version lies within the supported range
      // then ok for this architecture
      return true;
    }
    return false;
  }
}
