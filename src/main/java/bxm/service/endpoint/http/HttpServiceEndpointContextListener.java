/*
 * Creates or attaches the application container when the web application starts and releases it
 * when it stops. With a configuration location, it loads a new container under a deploy-home
 * directory, publishes it in the servlet context and a static holder, and starts management; with
 * only an instance name, it looks up an existing container and marks it as associated. On
 * shutdown, management is stopped only for containers that were not associated, and the container
 * is then released by name.
 */
package bxm.service.endpoint.http;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.support.ApplicationContainerUtils;
import bxm.service.endpoint.EndpointContextListener;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * HTTP请求上下文初始化监听器
 * 
 */
public class HttpServiceEndpointContextListener extends EndpointContextListener
        implements ServletContextListener {
    /**
     * Only the configuration path sets this; contextDestroyed falls back to it if the context
     * attribute is gone.
     */
    private ApplicationContainer appContainer;

    /*
     * 按配置路径创建框架实例，或按实例名关联已有实例
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        // A deploy-home value without a trailing slash gets the platform separator appended, so
        // "/srv/app" becomes "/srv/app/" on Unix.
        String rootPath = System.getProperty("deploy-home");

        if (StringUtils.hasText(rootPath)) {
            if (!rootPath.endsWith("/") && !rootPath.endsWith("\\")) {
                rootPath = rootPath + System.getProperty("file.separator");
            }
        } else {
            // getRealPath can return null, and the deploy home below then goes under the working
            // directory.
            rootPath = servletContext.getRealPath("/");
        }
        String configLocation = servletContext.getInitParameter(CONFIG_LOCATION);
        String instanceName = servletContext.getInitParameter(FRAMEWORK_INSTANCE_NAME);

        // A lowercase spelling of the instance-name parameter is also accepted.
        if (!StringUtils.hasText(instanceName)) {
            instanceName = servletContext.getInitParameter(
                    FRAMEWORK_INSTANCE_NAME.toLowerCase());
        }
        // A configuration location wins over an instance name when both are set.
        if (StringUtils.hasText(configLocation)) {
            try {
                URL resourceUrl = Thread.currentThread().getContextClassLoader()
                        .getResource(configLocation);

                // A location not found on the classpath is treated as a file path, so
                // "conf/app.xml" becomes a file URL.
                if (resourceUrl == null) {
                    resourceUrl = new URL("file", "", configLocation);
                }
                String containerName = getServerName();
                // With root "/srv/app/" and server name "node1" this yields
                // "/srv/app/_deploy_home_node1"; with no usable root, a nanoTime suffix under the
                // working directory is used instead.
                String deployHome = StringUtils.hasText(rootPath) ?
                        new File(new File(rootPath),
                                "_deploy_home_" + (StringUtils.hasText(containerName) ? containerName : "")).getAbsolutePath() :
                        new File(new File("."), "_deploy_home_" + System.nanoTime())
                                .getAbsolutePath();
                ApplicationContainerLoader loader = new ApplicationContainerLoader(
                        deployHome);
                ApplicationContainer container = loader
                        .lookupApplicationContainer(servletContext, resourceUrl);
                servletContext.setAttribute(FRAMEWORK_INSTANCE, container);
                appContainer = container;
                ApplicationContainerUtils.setApplicationContainer(container);
                Map<String, String> infos = getContextInfos(servletContext,
                        container.getName(), containerName);

                for (Map.Entry<String, String> entry : infos.entrySet()) {
                    servletContext.log(entry.getKey() + " : " + entry.getValue());
                }
                container.startManagement(infos);
                servletContext.log("framework instance with resource ["
                        + configLocation + "] is created.");
            } catch (Throwable th) {
                servletContext.log("framework instance with resource ["
                        + configLocation + "] creation is failed.", th);
            }
        } else if (StringUtils.hasText(instanceName)) {
            ApplicationContainerLoader loader = new ApplicationContainerLoader();
            ApplicationContainer container = loader
                    .lookupApplicationContainer(instanceName);
            servletContext.setAttribute(FRAMEWORK_INSTANCE, container);
            // The ASSOCIATED flag stops contextDestroyed from stopping management of a container
            // owned elsewhere.
            servletContext.setAttribute(ASSOCIATED, true);
            ApplicationContainerUtils.setApplicationContainer(container);
            servletContext.log("framework instance [" + instanceName
                    + "] is selected.");
        } else {
            servletContext
                    .log("insufficient servlet init parameter for create or associate framework instance");
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

        ServletContext servletContext = sce.getServletContext();
        ApplicationContainer container = null;
        ApplicationContainerLoader loader = new ApplicationContainerLoader();

        if ((container = (ApplicationContainer) servletContext.getAttribute(FRAMEWORK_INSTANCE)) == null) {
            container = appContainer;
        }
        if (container != null) {
            Boolean associated;

            // Stopping management depends on a null or false flag; the container is released
            // either way.
            if ((associated = (Boolean) servletContext
                    .getAttribute(ASSOCIATED)) == null || !associated) {
                container.stopManagement();
            }
            loader.releaseApplicationContainer(container.getName());
            servletContext.log("framework instance [" + container.getName()
                    + "] is released.");
        }
    }
}
