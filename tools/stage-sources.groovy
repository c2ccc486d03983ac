// Mirrors src/main/java into target/staged-src, less the files listed in
// tools/excluded-sources.txt (paths under src/main/java; # starts a comment).
// Unchanged files keep their copy, so Kotlin's incremental compilation sees no change.
import java.nio.file.*

def base = project.basedir.toPath()
def src = base.resolve('src/main/java')
def out = Paths.get(project.build.directory, 'staged-src')
def excluded = base.resolve('tools/excluded-sources.txt').toFile().readLines()
        .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set
Set<String> wanted = []
Files.walk(src).filter { Files.isRegularFile(it) }.each { f ->
    def rel = src.relativize(f).toString().replace('\\', '/')
    if (rel in excluded) return
    wanted << rel
    def dest = out.resolve(rel)
    if (Files.exists(dest) && Files.getLastModifiedTime(dest) == Files.getLastModifiedTime(f)
            && Files.size(dest) == Files.size(f)) return
    Files.createDirectories(dest.parent)
    Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
}
if (Files.exists(out)) {
    Files.walk(out).filter { Files.isRegularFile(it) }.each { f ->
        if (!(out.relativize(f).toString().replace('\\', '/') in wanted)) Files.delete(f)
    }
}
log.info("stage-sources: ${wanted.size()} files staged, ${excluded.size()} kept out")
