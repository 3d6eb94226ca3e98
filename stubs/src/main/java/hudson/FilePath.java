/* Stand-in for Jenkins's hudson.FilePath, here over a local java.io.File only. */
package hudson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FilePath
{
    private final File file;

    public FilePath(File file)
    {
        this.file = file;
    }

    public FilePath child(String relative)
    {
        // An absolute path ends up under this directory here, whereas Jenkins's FilePath.child
        // uses an absolute path as given.
        return new FilePath(new File(file, relative));
    }

    public String getName()
    {
        return file.getName();
    }

    public InputStream read() throws IOException, InterruptedException
    {
        return new FileInputStream(file);
    }
}
