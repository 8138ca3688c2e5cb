/*
 * Tests uploading a directory tree as a version's files and downloading it back. Before each test
 * a small tree is written, with an executable script, a nested file of raw bytes and a tmp folder
 * that the pattern test excludes. Each test creates a component and version through the client,
 * runs addVersionFiles, then downloadVersionArtifacts, and compares the sorted relative file lists
 * and their bytes.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File tree;

    /**
     * Runs before each test, so each test gets a fresh tree in its own temporary folder.
     */
    @Before
    public void makeTree() throws Exception {
        tree = tmp.newFolder("tree");
        write("a.txt", "top".getBytes());
        // run.sh gets the execute bit, which the pattern test asks the upload to keep.
        write("run.sh", "echo".getBytes()).toFile().setExecutable(true);
        write("sub/b.txt", "sub".getBytes());
        // Raw bytes that must come back exactly after the round trip.
        write("sub/deep/c.bin", new byte[] {0, -1, 13, 10, -128});
        write("tmp/x.txt", "scratch".getBytes());
    }

    private Path write(String path, byte[] content) throws Exception {
        Path file = tree.toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /**
     * Lists the regular files under dir as relative paths, sorted so two trees compare as lists;
     * directories are left out.
     */
    private static List<String> files(File dir) throws Exception {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * Creates the component from stdin and its version 1.0, then cuts the id from the printed
     * JSON: the text after "id":" (6 characters) up to the next quote.
     */
    private String createVersion(String component) throws Exception {
        StandIn.admin(tmp.getRoot(), "{\"name\":\"" + component + "\"}", "createComponent", "-");
        String out = StandIn.admin(tmp.getRoot(), null, "createVersion", "--component", component, "--name", "1.0").out;
        return out.substring(out.indexOf("\"id\":\"") + 6, out.indexOf("\"", out.indexOf("\"id\":\"") + 6));
    }

    @Test
    public void uploadedFilesComeBackOnDownload() throws Exception {
        createVersion("round trip");
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "addVersionFiles",
                "--component", "round trip", "--version", "1.0", "--base", tree.getPath());
        assertEquals(result.err, 0, result.exitCode);

        File out = new File(tmp.getRoot(), "out");
        result = StandIn.admin(tmp.getRoot(), null, "downloadVersionArtifacts",
                "--component", "round trip", "--version", "1.0", "--location", out.getPath());
        assertEquals(result.err, 0, result.exitCode);
        // The downloaded tree must hold the same files, tmp included, with the same bytes.
        assertEquals(files(tree), files(out));
        for (String path : files(tree)) {
            assertArrayEquals(path, Files.readAllBytes(tree.toPath().resolve(path)),
                    Files.readAllBytes(out.toPath().resolve(path)));
        }

        // --singleFilePath downloads just that file, keeping its relative path.
        File one = new File(tmp.getRoot(), "one");
        StandIn.admin(tmp.getRoot(), null, "downloadVersionArtifacts", "--component", "round trip",
                "--version", "1.0", "--location", one.getPath(), "--singleFilePath", "sub/b.txt");
        assertEquals(List.of("sub/b.txt"), files(one));
    }

    @Test
    public void includeExcludeOffsetAndExecuteBitsByVersionId() throws Exception {
        String id = createVersion("patterns");
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "addVersionFiles", "--version", id,
                "--base", tree.getPath(), "--include", "**/*.txt", "--include", "*.sh", "--exclude", "tmp/**",
                "--offset", "conf", "--saveExecuteBits", "true", "--verbose");
        assertEquals(result.err, 0, result.exitCode);
        // --verbose prints each stored path, offset included, one per line.
        assertEquals("conf/a.txt\nconf/run.sh\nconf/sub/b.txt\n", result.out);
        // StandIn's server prints what it stores, read on StandIn's drain thread; run.sh is marked
        // executable and a.txt is not.
        assertTrue(StandIn.serverPrinted("  stored conf/run.sh (executable)"));
        assertTrue(StandIn.serverPrinted("  stored conf/a.txt"));

        File out = new File(tmp.getRoot(), "out");
        // The version is found by its id alone, with no component given.
        StandIn.admin(tmp.getRoot(), null, "downloadVersionArtifacts", "--version", id, "--location", out.getPath());
        assertEquals(List.of("conf/a.txt", "conf/run.sh", "conf/sub/b.txt"), files(out));
    }

    @Test
    public void badVersionArgsFail() throws Exception {
        // A version name without a component cannot be resolved; this message is printed to
        // stdout.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "addVersionFiles", "--version", "1.0",
                "--base", tree.getPath());
        assertEquals(1, result.exitCode);
        assertTrue(result.out, result.out.contains("Version name was given, but no component value was provided."));

        // The base must be a directory; a file fails with the message on stderr.
        result = StandIn.admin(tmp.getRoot(), null, "addVersionFiles", "--component", "patterns", "--version", "1.0",
                "--base", new File(tree, "a.txt").getPath());
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("The given base directory is not a directory."));

        // An unknown component and version give the server's 404 on stderr.
        result = StandIn.admin(tmp.getRoot(), null, "downloadVersionArtifacts", "--component", "none",
                "--version", "9.9");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("404"));
    }
}
