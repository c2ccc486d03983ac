// Copies src/main/java to target/staged-src, less the files listed in
// tools/excluded-sources.txt (paths under src/main/java; # starts a comment).
import java.nio.file.*

def base = project.basedir.toPath()
def src = base.resolve('src/main/java')
def out = Paths.get(project.build.directory, 'staged-src')
def excluded = base.resolve('tools/excluded-sources.txt').toFile().readLines()
        .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set
if (Files.exists(out)) out.toFile().deleteDir()
int n = 0
Files.walk(src).filter { Files.isRegularFile(it) }.each { f ->
    def rel = src.relativize(f).toString().replace('\\', '/')
    if (rel in excluded) return
    def dest = out.resolve(rel)
    Files.createDirectories(dest.parent)
    Files.copy(f, dest)
    n++
}
log.info("stage-sources: ${n} files staged, ${excluded.size()} kept out")
