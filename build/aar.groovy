// Build step (initialize): unpacks each resolved Android library (AAR) under target/aar/ and puts its classes.jar on the
// compile and test classpath in place of the .aar; lists the unpacked libraries for build/aapt.py.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
        zip.close()
    }
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.language = 'java'
    a.artifactHandler = handler
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) a.file = classes
    libs << dir.absolutePath
}
target.mkdirs()
new File(target, 'aar-libs.txt').text = libs.join('\n') + '\n'
