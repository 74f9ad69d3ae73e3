/*
 * Builds one web.xml from the deployment descriptors picked out by nested source filesets,
 * rewriting the target only when it is missing or older than some source. execute gathers the
 * files with getSources, checks freshness with areSourcesNewer and unmarshals each file through
 * JAXB. A file whose name ends in "web-core.xml" is kept apart as the core descriptor, and every
 * other descriptor's child elements are folded into the first one. overwriteDeclarations then
 * drops core filters, servlets, their mappings and jsp-config that the other files redeclare,
 * before the remaining core children are appended to the merged descriptor.
 */
package tools.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

import tools.parsers.webapp.FilterMappingType;
import tools.parsers.webapp.FilterType;
import tools.parsers.webapp.JspConfigType;
import tools.parsers.webapp.ObjectFactory;
import tools.parsers.webapp.ServletMappingType;
import tools.parsers.webapp.ServletType;
import tools.parsers.webapp.WebAppType;

public class AppendWebAppConfig extends Task {

    /**
     * Decides whether a core node matches a node from the merged descriptor; a true result means
     * the core node is removed.
     */
    private interface NodeFilter<T> {
        boolean filter(T source, T element);
    }

    public static class Source extends FileSet {
    }

    /**
     * Filesets in the order they were declared; this order fixes which descriptor becomes the
     * merge base.
     */
    private final List<Source> sources = new ArrayList<Source>();
    private File target;
    /**
     * Matched with endsWith, so any file name with this suffix counts as the core descriptor, and
     * if several match, the last one read wins.
     */
    private final String baseWebConfig = "web-core.xml";

    public void setTarget(File target) {
        this.target = target;
    }

    public File getTarget() {
        return target;
    }

    public void addSource(Source source) {
        sources.add(source);
    }

    @Override
    public void execute() throws BuildException {
        super.execute();

        List<File> files = getSources();
        if (files.isEmpty()) {
            log("No source files found, no web.xml could be generated.",Project.MSG_ERR);
        } else {
            try {
                // The target is regenerated if it does not exist or if any single source was
                // modified after it; otherwise nothing is written.
                if (!target.exists() || areSourcesNewer(files)) {
                    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    JAXBElement<WebAppType> targetWebApp = null, coreWebApp = null, srcWebApp;
                    for (File source : files) {
                        srcWebApp = (JAXBElement<WebAppType>)unmarshaller.unmarshal(source);
                        if (source.getName().endsWith(baseWebConfig)) {
                            coreWebApp = srcWebApp;
                        } else if (targetWebApp == null) {
                            // The first non-core descriptor becomes the base, and later ones
                            // append their children to its list in file order.
                            targetWebApp = srcWebApp;
                        } else {
                            WebAppType targetValue = targetWebApp.getValue(), srcValue = srcWebApp.getValue();
                            targetValue.getDescriptionAndDisplayNameAndIcon().addAll(srcValue.getDescriptionAndDisplayNameAndIcon());
                        }
                    }
                    Marshaller marshaller = context.createMarshaller();
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,true);
                    marshaller.marshal(overwriteDeclarations(coreWebApp, targetWebApp), target);
                    log("Wrote web.xml file.", Project.MSG_INFO);
                }
            } catch (JAXBException e) {
                e.printStackTrace();
                log(e, Project.MSG_ERR);
                throw new BuildException(e);
            }
        }

    }

    /**
     * Merges so that declarations outside the core win: for example, if the merged descriptor
     * declares servlet "x" and the core declares "x" and "y", the core "x" is removed and the
     * result holds the merged "x" followed by the core "y". If either argument is null, the other
     * is returned unchanged.
     */
    private JAXBElement<WebAppType> overwriteDeclarations(JAXBElement<WebAppType> core, JAXBElement<WebAppType> rest) {
        if (core == null || rest == null) {
            return core == null ? rest : core;
        }
        for (Object node : rest.getValue().getDescriptionAndDisplayNameAndIcon()) {
            if (node instanceof FilterType) {
                removeNode(core, node, new NodeFilter<FilterType>() {
                    @Override
                    public boolean filter(FilterType source, FilterType element) {
                        return source.getFilterName().getValue().equals(element.getFilterName().getValue());
                    }
                });
            } else if (node instanceof FilterMappingType) {
                removeNode(core, node, new NodeFilter<FilterMappingType>() {
                    @Override
                    public boolean filter(FilterMappingType source, FilterMappingType element) {
                        return source.getFilterName().getValue().equals(element.getFilterName().getValue());
                    }
                });
            } else if (node instanceof ServletType) {
                removeNode(core, node, new NodeFilter<ServletType>() {
                    @Override
                    public boolean filter(ServletType source, ServletType element) {
                        return source.getServletName().getValue().equals(element.getServletName().getValue());
                    }
                });
            } else if (node instanceof ServletMappingType) {
                removeNode(core, node, new NodeFilter<ServletMappingType>() {
                    @Override
                    public boolean filter(ServletMappingType source, ServletMappingType element) {
                        return source.getServletName().getValue().equals(element.getServletName().getValue());
                    }
                });
            } else if (node instanceof JspConfigType) {
                removeNode(core, node, new NodeFilter<JspConfigType>() {
                    @Override
                    public boolean filter(JspConfigType source, JspConfigType element) {
                        // A descriptor holds a single jsp-config, so any core jsp-config is
                        // removed whenever the merged descriptor has one.
                        return true;
                    }
                });
            }
        }
        // The core children are appended after the merged children, so the merged declarations
        // come first in the written file.
        rest.getValue().getDescriptionAndDisplayNameAndIcon().addAll(core.getValue().getDescriptionAndDisplayNameAndIcon());
        return rest;
    }

    private <T> void removeNode(JAXBElement<WebAppType> core, Object nodeToFilter, NodeFilter<T> nodeFilter) {
        Iterator<Object> iter = core.getValue().getDescriptionAndDisplayNameAndIcon().iterator();
        while (iter.hasNext()) {
            Object node = iter.next();
            // The class check makes sure that only nodes of the same type as nodeToFilter reach
            // the filter, so the casts to T there succeed.
            if (nodeToFilter.getClass().isAssignableFrom(node.getClass()) && nodeFilter.filter((T)node,(T)nodeToFilter)) {
                iter.remove();
            }
        }
    }

    private boolean areSourcesNewer(List<File> files) {
        for (File source : files) {
            if (FileUtils.isFileNewer(source, target)) {
                return true;
            }
        }
        return false;
    }

    private List<File> getSources() {
        List<File> output = new ArrayList<File>();
        for (Source source : sources) {
            DirectoryScanner scanner = source.getDirectoryScanner(getProject());
            String[] files = scanner.getIncludedFiles();
            for (String file : files) {
                // Included names are relative to the scanner's base directory, so they are
                // resolved against it.
                output.add(new File(scanner.getBasedir(), file));
            }
        }
        return output;
    }

}
