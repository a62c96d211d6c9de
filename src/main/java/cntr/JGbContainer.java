package cntr;

import soltara.ComponentConfigurationType;
import soltara.ComponentInstanceType;
import soltara.ComponentParameterType;
import soltara.DeviceContainerType;
import soltara.EventChannelType;
import soltara.EventGroupType;
import soltara.FilterRuleType;
import soltara.ImplementationType;
import soltara.InterfaceType;
import soltara.ParameterType;
import soltara.PrimitiveComponentType;
import soltara.UserInterfaceType;
import soltara.interfaces.IContainer;
import soltara.interfaces.IImplementationParser;
import soltara.interfaces.IPropertiesParser;
import soltara.interfaces.IUserInterfaceParser;

import cntr.memoryspace.ComponentInstanceMemoryObject;
import cntr.memoryspace.EventChannelMemoryObject;
import cntr.memoryspace.MemoryObject;
import cntr.memoryspace.SystemMemorySpace;
import cntr.notifications.DeploymentCompletionNotification;
import cntr.notifications.MethodInvocationNotification;
import cntr.proxies.EventChannelProxy;
import cntr.proxies.RequiredRoleProxy;
import cntr.proxies.SourceRoleProxy;
import cntr.proxies.WebServiceUserInterfaceProxy;
import cntr.symboltable.ComponentInstanceSymbol;
import cntr.symboltable.EventChannelSymbol;
import cntr.symboltable.EventGroupSymbol;
import cntr.symboltable.GlobalScope;
import cntr.symboltable.InterfaceSymbol;
import cntr.symboltable.PrimitiveComponentSymbol;
import cntr.symboltable.SymbolTable;
import cntr.symboltable.SystemSymbol;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MethodCall;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.protocols.BARRIER;
import org.jgroups.protocols.FD;
import org.jgroups.protocols.FD_SOCK;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.Protocol;

/**
 * This class derives from ReceiverAdapter, which is a convenience class that
 * has an empty implementation of all methods in org.jgroups.Receiver.
 */
public class JGbContainer extends ReceiverAdapter implements IContainer {

    /**
     * Context path of the status endpoint; a request whose query has a 'stop' parameter also shuts
     * the container down. getURL builds its URL from this path.
     */
    private static final String JGBCONTAINER = "/jgbcontainer";
    /**
     * Prefix for web service contexts; the role name is appended directly, so role 'Weather' is
     * published under '/ws/jgbcontainer/Weather'.
     */
    private static final String JGBCONTAINER_WS = "/ws/jgbcontainer/";
    /**
     * Prepended unchanged to parameter and role names to form setter names, with no
     * capitalisation: parameter 'rate' becomes 'setrate' and 'Rate' becomes 'setRate'.
     */
    public static final String SETTER_METHOD_PREFIX = "set";
    /**
     * Milliseconds invokeRPCMethod waits for the remote container's reply.
     */
    public static final int RPC_TIMEOUT = 20000;

    /**
     * Name of the deployed system; it names the SystemSymbol, the memory space and the JGroups
     * cluster this container joins.
     */
    private String m_strSystemName;
    /**
     * Description of this container; its name is the container's identity in the cluster and in
     * connector calls, and its properties hold the HTTP port.
     */
    private DeviceContainerType m_oDeviceContainerType;
    /**
     * Folder against which relative dependency paths in loadDependencies are resolved.
     */
    private String m_strBaseFolderName;

    /**
     * Outermost scope of m_oSymbolTable; type symbols live here, while instances and channels are
     * defined inside the SystemSymbol it holds.
     */
    private GlobalScope m_oGlobalScope;
    private SymbolTable m_oSymbolTable;
    /**
     * Maps deployable entity names, both component instances and event channels, to the local
     * objects that connectors, RPCs and incoming messages act on.
     */
    private SystemMemorySpace m_oSystemMemorySpace;

    /**
     * Cluster channel; created and connected by initializeJChannel and closed by stop.
     */
    private JChannel m_oJChannel;
    /**
     * Sends outgoing RPCs for invokeRPCMethod, dispatches incoming ones to this object, and is the
     * route by which view changes and messages reach viewAccepted and receive.
     */
    private RpcDispatcher m_oRpcDispatcher;
    /**
     * Serves the status context and any published web services; null before setPlugins and after
     * stop.
     */
    private HttpServer m_oHTTPServer;
    /**
     * Names of containers whose deployment-completion notice has arrived; guarded by its own
     * monitor in processIncomingMessage, which also keeps it free of duplicates.
     */
    private List<String> m_oCompletedDeviceContainers = new ArrayList<String>();
    /**
     * Container name to JGroups address for the current view; rebuilt on each view change and read
     * when sending RPCs and messages.
     */
    private Map<String, Address> m_oDeviceContainersJGbAddresses = Collections.synchronizedMap(new HashMap<String, Address>());
    /**
     * Container name to IP address for every container of the system; the key set is the set whose
     * completion is awaited, the values seed TCPPING, and this container's own entry gives its
     * bind address.
     */
    private Map<String, String> m_oAllDeviceContainersIPAddresses;

    /**
     * Work queue of m_oThreadPoolExecutor; producers add tasks to it directly instead of calling
     * execute, so only the pool's already running threads pick them up.
     */
    private BlockingQueue<Runnable> m_oRunnableTasksQueue = new LinkedBlockingDeque<Runnable>();
    /**
     * Runs view handling, incoming message handling and outgoing sends away from the thread that
     * delivered the JGroups callback.
     */
    private ThreadPoolExecutor m_oThreadPoolExecutor;

    /**
     * Set once this container's own part of the deployment is done; until then no completion
     * notice is broadcast.
     */
    private boolean m_isLocalDeploymentCompleted = false;
    /**
     * Set once every configured container has reported completion; after that further notices are
     * ignored and none are sent.
     */
    private boolean m_isGlobalDeploymentCompleted = false;

    /**
     * Turns implementation descriptions into fully qualified class names for components,
     * interfaces, event groups and filter rules.
     */
    private IImplementationParser m_oImplementationParserPlugin;
    /**
     * Reads properties of user interface descriptions, used here to detect web service interfaces.
     */
    private IUserInterfaceParser m_oUserInterfaceParserPlugin;
    /**
     * Reads container properties; the HTTP port comes from it.
     */
    private IPropertiesParser m_oPropertiesParserPlugin;


    /**
     * Sets the fundamental configuration settings of this container.
     *
     * @param strSystemName
     * @param oDeviceContainerType
     * @param oAllDeviceContainersIPAddresses
     * @param strBaseFolderName
     * @throws Exception
     */
    public void setConfigurationSettings(String strSystemName, DeviceContainerType oDeviceContainerType,
                                                Map<String, String> oAllDeviceContainersIPAddresses,
                                                String strBaseFolderName) throws Exception {
        m_strSystemName = strSystemName;
        m_oDeviceContainerType = oDeviceContainerType;
        m_strBaseFolderName = strBaseFolderName;
        m_oAllDeviceContainersIPAddresses = oAllDeviceContainersIPAddresses;

        // Order matters: the symbol table, memory space and worker threads are all in place before
        // the channel connects, so view changes and messages arriving during or right after
        // connect find everything they touch.
        initializeSymbolTable();
        initializeMemorySpace();
        initializeThreadPoolExecutor();
        initializeJChannel();
    }

    /**
     * Must run after setConfigurationSettings, because the HTTP server reads the port from
     * m_oDeviceContainerType through the properties plugin; the create and connector methods need
     * the implementation plugin stored here.
     */
    public void setPlugins(IImplementationParser oImplementationParserPlugin, IUserInterfaceParser oUserInterfaceParserPlugin,
                           IPropertiesParser oPropertiesParserPlugin) throws Exception {
        m_oImplementationParserPlugin = oImplementationParserPlugin;
        m_oUserInterfaceParserPlugin = oUserInterfaceParserPlugin;
        m_oPropertiesParserPlugin = oPropertiesParserPlugin;

        initializeHTTPServer();
    }

    private void initializeThreadPoolExecutor() {
        // Three core threads, at most six, extra idle threads dropped after one second; because
        // the queue is unbounded and execute is never used, the pool never grows past its three
        // core threads.
        m_oThreadPoolExecutor = new ThreadPoolExecutor(3, 6, 1000, TimeUnit.MILLISECONDS, m_oRunnableTasksQueue);
        // Required because tasks are put straight into the queue: without started core threads
        // nothing would ever take them, since no call to execute creates workers.
        m_oThreadPoolExecutor.prestartAllCoreThreads();
    }

    private void initializeHTTPServer() throws Exception {
        // The 'httpPort' property must be present and numeric; otherwise parseInt throws
        // NumberFormatException and no server is created.
        int iHttpPort = Integer.parseInt(m_oPropertiesParserPlugin.getProperty(m_oDeviceContainerType.getProperties(), "httpPort"));
        // A backlog of 0 lets the system choose the connection queue length.
        m_oHTTPServer = HttpServer.create(new InetSocketAddress(iHttpPort), 0);
        m_oHTTPServer.createContext(JGBCONTAINER, new HttpHandler() {
                @Override
                public void handle(HttpExchange httpExchange) throws IOException {
                    // getQuery returns null when the request URI has no '?', which
                    // parseRequestQuery treats as no parameters.
                    String strRequestQuery = httpExchange.getRequestURI().getQuery();
                    Map oRequestParameters = parseRequestQuery(strRequestQuery);

                    // Any parameter named 'stop' triggers shutdown whatever its value: '?stop',
                    // '?stop=1' and '?a=2&stop=' all match.
                    if (oRequestParameters.containsKey("stop")) {
                        String strResponseContent = "The JGbContainer '" + getContainerName() + "' is about to stop.";
                        writeResponseContent(httpExchange, strResponseContent);
                        // The response is written and its body closed first, so the client gets
                        // the notice before stop ends the JVM through System.exit.
                        stop();
                    } else {
                        String strResponseContent = "The JGbContainer '" + getContainerName() + "' is running.";
                        writeResponseContent(httpExchange, strResponseContent);
                    }
                }

                // Sends a 200 status with a fixed length equal to the byte count, then the body;
                // closing the stream completes the exchange.
                private void writeResponseContent(HttpExchange httpExchange, String strResponseContent) throws IOException {
                    // Encoded with the platform default charset; the header uses the byte count,
                    // not the character count, so header and body agree.
                    byte[] oResponseBytes = strResponseContent.getBytes();
                    httpExchange.sendResponseHeaders(200, oResponseBytes.length);
                    OutputStream oResponseBody = httpExchange.getResponseBody();
                    oResponseBody.write(oResponseBytes);
                    oResponseBody.close();
                }

                // Splits the query on '&' and each part on '='; values are not decoded further.
                // Example: 'a=1&stop' gives {a=1, stop=''}, 'k=x=y' keeps only 'x' for k, and a
                // repeated name keeps its last value.
                private Map parseRequestQuery(String strRequestQuery) {
                    Map<String, String> oResultParameters = new HashMap<String, String>();

                    if (strRequestQuery == null) {
                        return oResultParameters;
                    }

                    for (String strParameter : strRequestQuery.split("&")) {
                        String[] strNameValuePair = strParameter.split("=");

                        if (strNameValuePair.length > 1) {
                            oResultParameters.put(strNameValuePair[0], strNameValuePair[1]);
                        } else {
                            oResultParameters.put(strNameValuePair[0], "");
                        }
                    }

                    return oResultParameters;
                }
            }
        );
        // A null executor makes the server use its default, running handlers on the thread started
        // by start(); a stop request therefore runs stop on that thread.
        m_oHTTPServer.setExecutor(null);
        m_oHTTPServer.start();
    }

    private void initializeJChannel() throws Exception {
        // Every container listens on the same port, so TCPPING can list each peer as its IP plus
        // this port.
        int iBindPort = 7800;

        // Asks the JVM to prefer IPv4 sockets for the channel created below.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // Set the jgroups.bind_addr property before protocol configuration, since it is used in TCP
        System.setProperty("jgroups.bind_addr", m_oAllDeviceContainersIPAddresses.get(getContainerName()));
        // The following sets the content of this property also in the TCPPING protocol
        // The Cluster to be formed consists of all the Device Containers
        StringBuilder oContainersIPAddressesAndPorts = new StringBuilder();
        // Builds the host list from all containers, this one included; for containers at hostA and
        // hostB it yields 'hostA[7800],hostB[7800],' with a trailing comma.
        for (String strContainerIPAddress : m_oAllDeviceContainersIPAddresses.values()) {
            oContainersIPAddressesAndPorts.append(strContainerIPAddress).append("[").append(iBindPort).append("],");
        }
        System.setProperty("jgroups.tcpping.initial_hosts", oContainersIPAddressesAndPorts.toString());

        // Transport comes first. TCPPING with max_dynamic_hosts 0 keeps discovery to the listed
        // hosts; NAKACK2 has multicast retransmission off because TCP offers no IP multicast;
        // FD_SOCK, FD and VERIFY_SUSPECT detect failed members, GMS manages views, MFC does flow
        // control and FRAG2 splits large messages.
        Protocol[] oProtocolStack = new Protocol[] {
                new TCP().setValue("bind_port", iBindPort),
                new TCPPING().setValue("max_dynamic_hosts", 0),
                new MERGE3(),
                new FD_SOCK(),
                new FD(),
                new VERIFY_SUSPECT(),
                new BARRIER(),
                new NAKACK2().setValue("use_mcast_xmit", false),
                new UNICAST3(),
                new STABLE(),
                new GMS(),
                new MFC(),
                new FRAG2()
        };

        m_oJChannel = new JChannel(oProtocolStack);
        // The logical name is the container name; buildTableOfContainersJGbAddresses keys
        // addresses by Address.toString(), and the lookups by container name elsewhere depend on
        // that string being this name.
        m_oJChannel.setName(m_oDeviceContainerType.getName());
        // Registers this object as the RPC target, so a remote call naming 'handleRPCRequest' is
        // dispatched to that method here.
        m_oRpcDispatcher = new RpcDispatcher(m_oJChannel, this);
        // Routes view changes to viewAccepted and plain messages to receive on this object.
        m_oRpcDispatcher.setMembershipListener(this);
        m_oRpcDispatcher.setMessageListener(this);

        // Joins the cluster named after the system, so only containers of the same system see each
        // other; from here on callbacks may arrive.
        m_oJChannel.connect(m_strSystemName);
    }

    private void initializeMemorySpace() {
        m_oSystemMemorySpace = new SystemMemorySpace(m_strSystemName);
    }

    /**
     * Creates the table and defines the SystemSymbol under the system name;
     * createComponentInstance and createEventChannel resolve it by that name to define their
     * entries inside it.
     */
    private void initializeSymbolTable() {
        m_oSymbolTable = new SymbolTable();
        m_oGlobalScope = m_oSymbolTable.getGlobalScope();
        // Define in the GlobalScope the System;
        // each System constitutes the parent scope for the declarations it encompasses
        m_oGlobalScope.define(new SystemSymbol(m_strSystemName));
    }


    /**
     * Appends to the system classloader the JARs in the passed dependencies list.
     *
     * @param oDependencies
     * @throws Exception
     */
    public void loadDependencies(List<String> oDependencies) throws Exception {
        // A null list means nothing to load; an empty list still reaches the reflective lookup
        // below but appends nothing.
        if (oDependencies == null) {
            return;
        }

        List<URL> oURLs = new ArrayList<URL>();
        File oFile;
        File[] oJarFiles;
        // Matches names ending in '.jar' exactly; '.JAR' is not matched.
        FilenameFilter oFilter = new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.endsWith(".jar");
            }
        };

        for (int i = 0; i < oDependencies.size(); i++) {
            oFile = new File(oDependencies.get(i));

            // If the path name was relative, then the file cannot be found! Seek the file under
            // the base folder of this deployment
            if (!oFile.isAbsolute()) {
                // Example: relative path 'lib/x.jar' with base folder '/opt/sys' becomes
                // '/opt/sys/lib/x.jar'.
                oFile = new File(m_strBaseFolderName, oDependencies.get(i));
            }

            // Paths that do not exist are skipped silently; a file of any name is added as is,
            // while a folder contributes only the .jar files directly inside it, not those in
            // subfolders.
            if (oFile.exists()) {
                if (oFile.isFile()) {
                    oURLs.add(oFile.toURI().toURL());
                } else {
                    oJarFiles = oFile.listFiles(oFilter);

                    for (int j = 0; j < oJarFiles.length; j++) {
                        oURLs.add(oJarFiles[j].toURI().toURL());
                    }
                }
            }
        }

        ClassLoader oSystemClassLoader = ClassLoader.getSystemClassLoader();
        // Looked up on the system loader's own class; if that class does not declare
        // appendToClassPathForInstrumentation, getDeclaredMethod throws NoSuchMethodException and
        // no dependency is appended.
        Method oAppendToClassPathMethod = oSystemClassLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", new Class[] { String.class });
        oAppendToClassPathMethod.setAccessible(true);

        for (int i = 0; i < oURLs.size(); i++) {
            // Each URL is turned back into a file path string, the form the method takes, and
            // appended in collection order.
            oAppendToClassPathMethod.invoke(oSystemClassLoader, new Object[] { new File(oURLs.get(i).toURI()).getPath() });
        }
    }

    /**
     * Defines the instance symbol, resolves its component type from the global scope, instantiates
     * the implementation class through its public no-argument constructor, applies the instance's
     * parameter values and stores the object under the instance name. registerComponents must
     * already have defined the referenced component.
     */
    public void createComponentInstance(ComponentInstanceType oComponentInstanceType) throws Exception {
        SystemSymbol oSystemSymbol = (SystemSymbol) m_oGlobalScope.resolve(m_strSystemName);
        String strComponentInstanceName = oComponentInstanceType.getName();
        // The symbol is defined before the class is loaded, so a failure further down leaves the
        // symbol defined with no stored object.
        oSystemSymbol.define(new ComponentInstanceSymbol(strComponentInstanceName, oComponentInstanceType));

        String strComponentName = oComponentInstanceType.getRefComponent();
        PrimitiveComponentSymbol oPrimitiveComponentSymbol = (PrimitiveComponentSymbol) m_oGlobalScope.resolve(strComponentName);
        PrimitiveComponentType oPrimitiveComponentType = oPrimitiveComponentSymbol.getPrimitiveComponentType();

        ImplementationType oImplementation = oPrimitiveComponentType.getImplementation();
        String strImplementationClassName = m_oImplementationParserPlugin.getImplementationClass(oImplementation);
        // Class.forName resolves through the class loader of JGbContainer, so the implementation
        // class must be reachable from it.
        Class<?> oComponentClass = Class.forName(strImplementationClassName);
        Object oComponentInstanceObject = oComponentClass.newInstance();

        performComponentInstanceConfigurations(oComponentInstanceType, oPrimitiveComponentType, oComponentClass, oComponentInstanceObject);

        // Stored only after configuration, so an entity becomes reachable by name for connectors,
        // RPCs and messages once its parameters are set.
        m_oSystemMemorySpace.put(strComponentInstanceName, new ComponentInstanceMemoryObject(strComponentInstanceName, oComponentInstanceObject));
    }

    /**
     * Event channels have no implementation object of their own: the stored value is a dynamic
     * proxy implementing the event group's type, and every call on it goes to an EventChannelProxy
     * bound to this container.
     */
    public void createEventChannel(EventChannelType oEventChannelType) throws Exception {
        SystemSymbol oSystemSymbol = (SystemSymbol) m_oGlobalScope.resolve(m_strSystemName);
        String strEventChannelName = oEventChannelType.getName();
        oSystemSymbol.define(new EventChannelSymbol(strEventChannelName, oEventChannelType));

        String strRefEventGroup = oEventChannelType.getRefEventGroup();
        // registerEventGroups must already have defined the referenced group.
        EventGroupSymbol oEventGroupSymbol = (EventGroupSymbol) m_oGlobalScope.resolve(strRefEventGroup);
        EventGroupType oEventGroupType = oEventGroupSymbol.getEventGroupType();

        String strImplementationClassName = m_oImplementationParserPlugin.getImplementationClass(oEventGroupType.getImplementation());
        // Proxy.newProxyInstance requires the resolved class to be an interface visible from this
        // class's loader; createChannelSinkConnector later reaches the handler again through
        // Proxy.getInvocationHandler.
        Object oEventChannelProxy = Proxy.newProxyInstance(
                this.getClass().getClassLoader(),
                new Class[] { Class.forName(strImplementationClassName) },
                new EventChannelProxy(this));

        m_oSystemMemorySpace.put(strEventChannelName, new EventChannelMemoryObject(strEventChannelName, oEventChannelProxy));
    }

    /**
     * Applies each configuration entry of the instance by calling a public setter named 'set' plus
     * the parameter name, converting the string value to the parameter's declared type.
     */
    private void performComponentInstanceConfigurations(ComponentInstanceType oComponentInstanceType,
                                                        PrimitiveComponentType oPrimitiveComponentType,
                                                        Class<?> oComponentClass,
                                                        Object oComponentInstanceObject) throws Exception {
        String strRefComponentParameterName, strValue, strComponentParameterName, strSetterMethodName;
        ComponentConfigurationType oComponentConfiguration;
        ComponentParameterType oComponentParameter;
        ParameterType.Type.Enum oComponentParameterType;

        for (int i = 0; i < oComponentInstanceType.getComponentConfigurationArray().length; i++) {
            oComponentConfiguration = oComponentInstanceType.getComponentConfigurationArray(i);
            strRefComponentParameterName = oComponentConfiguration.getRefComponentParameter();
            strValue = oComponentConfiguration.getValue();

            oComponentParameter = null;
            // No break: if several parameters share the name, the last one wins.
            for (ComponentParameterType oCandidateComponentParameter : oPrimitiveComponentType.getComponentParameterArray()) {
                if (oCandidateComponentParameter.getName().equals(strRefComponentParameterName)) {
                    oComponentParameter = oCandidateComponentParameter;
                }
            }
            // A configuration naming an unknown parameter is skipped without error.
            if (oComponentParameter == null) {
                continue;
            }
            strComponentParameterName = oComponentParameter.getName();
            oComponentParameterType = oComponentParameter.getType();

            strSetterMethodName = SETTER_METHOD_PREFIX + strComponentParameterName;

            if (oComponentParameterType == ParameterType.Type.BOOL) {
                Method oMethod = oComponentClass.getMethod(strSetterMethodName, boolean.class);
                // Boolean.valueOf yields true only for 'true' in any letter case; 'yes' or '1'
                // give false.
                oMethod.invoke(oComponentInstanceObject, Boolean.valueOf(strValue));
            } else if (oComponentParameterType == ParameterType.Type.INT) {
                Method oMethod = oComponentClass.getMethod(strSetterMethodName, int.class);
                // Integer.valueOf throws NumberFormatException for text such as '1.5'; the
                // exception leaves this method and stops createComponentInstance.
                oMethod.invoke(oComponentInstanceObject, Integer.valueOf(strValue));
            } else if (oComponentParameterType == ParameterType.Type.DOUBLE) {
                Method oMethod = oComponentClass.getMethod(strSetterMethodName, double.class);
                // Double.valueOf accepts forms such as '2', '2.5' or '1e3'.
                oMethod.invoke(oComponentInstanceObject, Double.valueOf(strValue));
            } else if (oComponentParameterType == ParameterType.Type.STRING) {
                Method oMethod = oComponentClass.getMethod(strSetterMethodName, String.class);
                oMethod.invoke(oComponentInstanceObject, strValue);
            } else if (oComponentParameterType == ParameterType.Type.SOURCE_CODE) {
            }
        }
    }

    /**
     * Defines one InterfaceSymbol per type under its name in the global scope, where
     * createConnector and createUserInterfaceForSystemLevelProvidedRole resolve it.
     */
    public void registerInterfaces(List<InterfaceType> oInterfaceTypes) {
        for (InterfaceType oInterfaceType : oInterfaceTypes) {
            m_oGlobalScope.define(new InterfaceSymbol(oInterfaceType.getName(), oInterfaceType));
        }
    }

    /**
     * Defines event group symbols in the global scope for createEventChannel, createEventConnector
     * and createUserInterfaceForSystemLevelSinkRole to resolve.
     */
    public void registerEventGroups(List<EventGroupType> oEventGroupTypes) {
        for (EventGroupType oEventGroup : oEventGroupTypes) {
            m_oGlobalScope.define(new EventGroupSymbol(oEventGroup.getName(), oEventGroup));
        }
    }

    /**
     * Defines component symbols in the global scope for createComponentInstance to resolve by each
     * instance's referenced component name.
     */
    public void registerComponents(List<PrimitiveComponentType> oPrimitiveComponentTypes) {
        for (PrimitiveComponentType oPrimitiveComponentType : oPrimitiveComponentTypes) {
            m_oGlobalScope.define(new PrimitiveComponentSymbol(oPrimitiveComponentType.getName(), oPrimitiveComponentType));
        }
    }

    /**
     * Injects the provider of an interface into the required role of a local instance through its
     * setter. The required instance must be stored in this container; the provider is passed
     * directly when it is local and otherwise as a proxy bound to the remote container and
     * instance names.
     */
    public void createConnector(String strRequiredComponentInstanceName, String strRequiredRoleName, String strInterfaceName,
                         String strProvidedComponentInstanceName, String strDeviceContainerNameOfProvidedComponentInstance) throws Exception {
        // First resolve the required Component Instance object on which the setter
        // of the required role will be invoked
        ComponentInstanceMemoryObject oRequiredComponentInstanceMemoryObject =
                (ComponentInstanceMemoryObject) m_oSystemMemorySpace.get(strRequiredComponentInstanceName);
        Object oRequiredComponentInstanceObject = oRequiredComponentInstanceMemoryObject.getValue();

        InterfaceSymbol oInterfaceSymbol = (InterfaceSymbol) m_oGlobalScope.resolve(strInterfaceName);
        ImplementationType oInterfaceImplementation = oInterfaceSymbol.getInterfaceType().getImplementation();
        String strInterfaceImplementationClass = m_oImplementationParserPlugin.getImplementationClass(oInterfaceImplementation);

        // getMethod matches parameter types exactly, so the setter must take the interface class
        // itself, not a supertype or subtype of it.
        Method oMethod = oRequiredComponentInstanceObject.getClass().getMethod(SETTER_METHOD_PREFIX + strRequiredRoleName,
                                                                    Class.forName(strInterfaceImplementationClass));

        // If the provided role side of the Connector lies locally in this Container, pass
        // the Component Instance object directly
        if (strDeviceContainerNameOfProvidedComponentInstance.equals(m_oDeviceContainerType.getName())) {
            // Chosen by container name: a connector whose provider container name equals this
            // container's name takes the local path.
            ComponentInstanceMemoryObject oProvidedComponentInstanceMemoryObject =
                        (ComponentInstanceMemoryObject) m_oSystemMemorySpace.get(strProvidedComponentInstanceName);
            Object oProvidedComponentInstanceObject = oProvidedComponentInstanceMemoryObject.getValue();

            oMethod.invoke(oRequiredComponentInstanceObject, oProvidedComponentInstanceObject);
        } else { // Otherwise pass a RequiredRoleProxy object
            // Built from this container plus the remote container and instance names, the same
            // values invokeRPCMethod takes to reach a remote entity.
            RequiredRoleProxy oRequiredRoleProxy =
                    new RequiredRoleProxy(this, strDeviceContainerNameOfProvidedComponentInstance, strProvidedComponentInstanceName);
            // The component receives an object of the interface type either way, so its code does
            // not depend on where the provider runs.
            Object oProxyObject = Proxy.newProxyInstance(
                    this.getClass().getClassLoader(),
                    new Class[] { Class.forName(strInterfaceImplementationClass) },
                    oRequiredRoleProxy);

            oMethod.invoke(oRequiredComponentInstanceObject, oProxyObject);
        }
    }

    /**
     * Connects a source role to a sink. Each source role of an instance gets at most one
     * SourceRoleProxy, created and injected on the first connector; later connectors only add sink
     * tuples. Example: A.out to B on c1, then A.out to C on c2 gives one proxy, one setter call
     * and two sinks.
     */
    public void createEventConnector(String strSourceComponentInstanceName, String strSourceRoleName, String strEventGroupName,
                                   String strSinkComponentInstanceName, String strDeviceContainerNameOfSinkComponentInstance) throws Exception {
        // Firstly resolve the storage at the system endpoint in order to obtain the source Role Proxy object
        // that this Event Connector is related to
        ComponentInstanceMemoryObject oSourceComponentInstanceMemoryObject =
                (ComponentInstanceMemoryObject) m_oSystemMemorySpace.get(strSourceComponentInstanceName);
        Object oSourceComponentInstanceObject = oSourceComponentInstanceMemoryObject.getValue();

        EventGroupSymbol oEventGroupSymbol = (EventGroupSymbol) m_oGlobalScope.resolve(strEventGroupName);
        ImplementationType oEventGroupImplementation = oEventGroupSymbol.getEventGroupType().getImplementation();
        String strEventGroupImplementationClass = m_oImplementationParserPlugin.getImplementationClass(oEventGroupImplementation);

        // Looked up on every call, so a missing setter fails even when the proxy already exists.
        Method oMethod = oSourceComponentInstanceObject.getClass().getMethod(SETTER_METHOD_PREFIX + strSourceRoleName,
                Class.forName(strEventGroupImplementationClass));

        // The proxy registry lives in the instance's memory object, keyed by role name.
        SourceRoleProxy oSourceRoleProxy = oSourceComponentInstanceMemoryObject.getSourceRoleProxy(strSourceRoleName);

        // If a SourceRoleProxy object associated with the specified source side for the event connector has not
        // yet been created, create it now and pass it to the source deployable entity
        if (oSourceRoleProxy == null) {
            oSourceRoleProxy = new SourceRoleProxy(this);
            oSourceComponentInstanceMemoryObject.putSourceRoleProxy(strSourceRoleName, oSourceRoleProxy);

            Object oProxyObject = Proxy.newProxyInstance(
                    this.getClass().getClassLoader(),
                    new Class[] { Class.forName(strEventGroupImplementationClass) },
                    oSourceRoleProxy);

            // Injected only when the proxy is new, so the component keeps one reference that later
            // connectors extend.
            oMethod.invoke(oSourceComponentInstanceObject, oProxyObject);
        }

        // Register the tuple (DeviceContainerNameOfSinkComponentInstance, SinkComponentInstanceName) in the SourceRoleProxy
        oSourceRoleProxy.addSinkContainerNameAndSinkDeployableEntityName(strDeviceContainerNameOfSinkComponentInstance, strSinkComponentInstanceName);
    }

    /**
     * The channel name takes the sink instance's place; since channels are stored in the memory
     * space under their names, a delivery to that sink is invoked on the channel's proxy.
     */
    public void createChannelSourceConnector(String strSourceComponentInstanceName, String strSourceRoleName, String strEventGroupName,
                                             String strEventChannelName, String strDeviceContainerNameOfEventChannel) throws Exception {
        // The method for registering a Channel Source Connector is so similar to the one for event connectors, that we simply
        // call it here, passing the name of the Event Channel as a sink
        createEventConnector(strSourceComponentInstanceName, strSourceRoleName, strEventGroupName,
                strEventChannelName, strDeviceContainerNameOfEventChannel);
    }

    /**
     * The event channel must be stored in this container. The filter rule, when given, is
     * instantiated through its implementation class's public no-argument constructor; without one,
     * null is registered with the sink.
     */
    public void createChannelSinkConnector(String strEventChannelName,
                                           String strSinkComponentInstanceName, String strDeviceContainerNameOfSinkComponentInstance,
                                           FilterRuleType oFilterRule) throws Exception {
        // First resolve the storage at the system endpoint in order to obtain the Event Channel Proxy
        EventChannelMemoryObject oEventChannelMemoryObject =
                (EventChannelMemoryObject) m_oSystemMemorySpace.get(strEventChannelName);

        Object oFilterRuleObject = null;

        if (oFilterRule != null) {
            ImplementationType oFilterRuleImplementation = oFilterRule.getImplementation();
            String strFilterRuleImplementationClassName = m_oImplementationParserPlugin.getImplementationClass(oFilterRuleImplementation);
            oFilterRuleObject = Class.forName(strFilterRuleImplementationClassName).newInstance();
        }

        // The stored value is the proxy made by createEventChannel, so its invocation handler is
        // the EventChannelProxy holding the channel's sinks.
        EventChannelProxy oEventChannelProxy = (EventChannelProxy) Proxy.getInvocationHandler(oEventChannelMemoryObject.getValue());
        oEventChannelProxy.addSinkContainerNameSinkDeployableEntityNameAndFilter(strDeviceContainerNameOfSinkComponentInstance,
                                                                                  strSinkComponentInstanceName, oFilterRuleObject);
    }

    /**
     * The flag is set before the notice is queued, since
     * informAllContainersAboutDeploymentProgress sends nothing while it is false; the notice is
     * sent again on every later view change until global completion.
     */
    public void informLocalDeploymentCompletion() {
        m_isLocalDeploymentCompleted = true;
        informAllContainersAboutDeploymentProgress();
    }

    /**
     * Replaces the WebService annotation of the given class, through reflection on
     * its cached annotation data, with one having the given endpoint interface.
     */
    private void createWebServiceAnnotationForClass(Class oClass, String strEndPointInterfaceValue) throws Exception {
        // Takes the annotation type from WebServiceUserInterfaceProxy's own @WebService; that
        // class must carry the annotation, or getAnnotation returns null and this line throws.
        final Class<? extends Annotation> oWebServiceAnnotationTypeClass = WebServiceUserInterfaceProxy.class.getAnnotation(WebService.class).annotationType();

        // Hand-built WebService instance: every string member is empty except endpointInterface,
        // which carries the passed value.
        Annotation oUpdatedAnnotation = new WebService() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return oWebServiceAnnotationTypeClass;
            }

            @Override
            public String name() {
                return "";
            }

            @Override
            public String targetNamespace() {
                return "";
            }

            @Override
            public String serviceName() {
                return "";
            }

            @Override
            public String portName() {
                return "";
            }

            @Override
            public String wsdlLocation() {
                return "";
            }

            @Override
            public String endpointInterface() {
                return strEndPointInterfaceValue;
            }
        };

        // Reads and replaces private members of java.lang.Class; on a runtime whose Class lacks
        // 'annotationData' or 'classRedefinedCount', getDeclaredField throws NoSuchFieldException.
        Field oAnnotationsField = Class.class.getDeclaredField("annotationData");
        oAnnotationsField.setAccessible(true);
        Field oRedefinedCountField = Class.class.getDeclaredField("classRedefinedCount");
        oRedefinedCountField.setAccessible(true);

        // Starts from the class's current annotations, inherited ones included, so only the
        // WebService entry changes.
        Map<Class<? extends Annotation>, Annotation> oAnnotations = new HashMap<Class<? extends Annotation>, Annotation>();
        for (Annotation oAnnotation : oClass.getAnnotations()) {
            oAnnotations.put(oAnnotation.annotationType(), oAnnotation);
        }

        // Adds the new WebService entry or replaces an existing one.
        oAnnotations.put(WebService.class, oUpdatedAnnotation);

        // Builds the runtime's internal annotation data object from the map, used for both all and
        // declared annotations, and the class's current redefinition count, then stores it in the
        // class.
        Constructor<?> oAnnotationDataConstructor = Class.forName("java.lang.Class$AnnotationData").getDeclaredConstructor(Map.class, Map.class, int.class);
        oAnnotationDataConstructor.setAccessible(true);
        oAnnotationsField.set(oClass, oAnnotationDataConstructor.newInstance(oAnnotations, oAnnotations, oRedefinedCountField.get(oClass)));
    }

    /**
     * Returns the class's current internal annotation data object as is, so
     * restoreAnnotationsForClass can put the very same object back.
     */
    private Object backupAnnotationsForClass(Class oClass) throws Exception {
        Field oAnnotationsField = Class.class.getDeclaredField("annotationData");
        oAnnotationsField.setAccessible(true);

        return oAnnotationsField.get(oClass);
    }

    /**
     * Puts a value from backupAnnotationsForClass back into the class, undoing
     * createWebServiceAnnotationForClass.
     */
    private void restoreAnnotationsForClass(Class oClass, Object oAnnotations) throws Exception {
        Field oAnnotationsField = Class.class.getDeclaredField("annotationData");
        oAnnotationsField.setAccessible(true);

        oAnnotationsField.set(oClass, oAnnotations);
    }

    /**
     * True only when the 'ui.type' property equals 'webservice' exactly; another letter case or a
     * missing property gives false.
     */
    private boolean checkIfUserInterfaceTypeIsWebService(UserInterfaceType oUserInterfaceType) throws Exception {
        if ("webservice".equals(m_oUserInterfaceParserPlugin.getProperty(oUserInterfaceType, "ui.type"))) {
            return true;
        }

        return false;
    }


    /**
     * Publishes a local component instance as a web service for a system-level provided role. The
     * interface class gets a WebService annotation with an empty endpoint and the component class
     * one naming the interface; the endpoint is created and published, then both classes get their
     * earlier annotation data back. Other interface types are ignored.
     */
    public void createUserInterfaceForSystemLevelProvidedRole(String strSystemLevelProvidedRoleName, String strInterfaceName,
                                                              String strProvidedComponentInstanceName, String strProvidedRoleNameOfComponentInstance,
                                                              UserInterfaceType oUserInterfaceType) throws Exception {
        // Check the type of the User Interface, in order to support publishing services, as far
        // as this type is of WebService type. If this User Interface is not of the supported type
        // this method simply returns.
        if (!checkIfUserInterfaceTypeIsWebService(oUserInterfaceType)) {
            return;
        }

        // Firstly resolve the storage at the system endpoint in order to obtain the object for which a web service
        // will be created
        ComponentInstanceMemoryObject oComponentInstanceMemoryObject =
                                (ComponentInstanceMemoryObject) m_oSystemMemorySpace.get(strProvidedComponentInstanceName);
        Object oComponentInstanceObject = oComponentInstanceMemoryObject.getValue();

        InterfaceSymbol oInterfaceSymbol = (InterfaceSymbol) m_oGlobalScope.resolve(strInterfaceName);
        ImplementationType oInterfaceImplementation = oInterfaceSymbol.getInterfaceType().getImplementation();
        String strInterfaceImplementationClassName = m_oImplementationParserPlugin.getImplementationClass(oInterfaceImplementation);
        Class<?> oInterfaceImplementationClass = Class.forName(strInterfaceImplementationClassName);

        // Backups are taken before any change, so restoring returns both classes to exactly their
        // prior annotation data.
        Object oBackedUpAnnotationsOfInterfaceImplementationClass = backupAnnotationsForClass(oInterfaceImplementationClass);
        Object oBackedUpAnnotationsOfComponentImplementationClass = backupAnnotationsForClass(oComponentInstanceObject.getClass());

        // Annotate the Interface implementation class in order to be exposed as a Web Service Endpoint
        createWebServiceAnnotationForClass(oInterfaceImplementationClass, "");
        // Annotate the Component implementation class with the Interface implementation as its endpoint interface
        createWebServiceAnnotationForClass(oComponentInstanceObject.getClass(), strInterfaceImplementationClassName);

        // createContext throws IllegalArgumentException if the path is already in use, so one role
        // name cannot be published twice on the same server.
        HttpContext oHttpContext = m_oHTTPServer.createContext(JGBCONTAINER_WS + strSystemLevelProvidedRoleName);
        // Publish the Component Instance as a Web Service Endpoint
        Endpoint.create(oComponentInstanceObject).publish(oHttpContext);

        // Restored only after Endpoint.create has read the annotations; later readers of these
        // classes see their own annotations again.
        restoreAnnotationsForClass(oInterfaceImplementationClass, oBackedUpAnnotationsOfInterfaceImplementationClass);
        restoreAnnotationsForClass(oComponentInstanceObject.getClass(), oBackedUpAnnotationsOfComponentImplementationClass);
    }

    /**
     * Same steps as the provided-role variant with the event group implementation in the
     * interface's place; the sink component is exposed under '/ws/jgbcontainer/' plus the sink
     * role name.
     */
    public void createUserInterfaceForSystemLevelSinkRole(String strSystemLevelSinkRoleName, String strEventGroupName,
                                                          String strSinkComponentInstanceName, String strNameOfComponentInstanceSinkRole,
                                                          UserInterfaceType oUserInterfaceType) throws Exception {
        // Check the type of the User Interface, in order to support publishing services, as far
        // as this type is of WebService type. If this User Interface is not of the supported type
        // this method simply returns.
        if (!checkIfUserInterfaceTypeIsWebService(oUserInterfaceType)) {
            return;
        }

        // Firstly resolve the storage at the system endpoint in order to obtain the object for which a web service
        // will be created
        ComponentInstanceMemoryObject oComponentInstanceMemoryObject =
                (ComponentInstanceMemoryObject) m_oSystemMemorySpace.get(strSinkComponentInstanceName);
        Object oComponentInstanceObject = oComponentInstanceMemoryObject.getValue();

        EventGroupSymbol oEventGroupSymbol = (EventGroupSymbol) m_oGlobalScope.resolve(strEventGroupName);
        ImplementationType oEventGroupImplementation = oEventGroupSymbol.getEventGroupType().getImplementation();
        String strEventGroupImplementationClassName = m_oImplementationParserPlugin.getImplementationClass(oEventGroupImplementation);
        Class<?> oEventGroupImplementationClass = Class.forName(strEventGroupImplementationClassName);

        Object oBackedUpAnnotationsOfEventGroupImplementationClass = backupAnnotationsForClass(oEventGroupImplementationClass);
        Object oBackedUpAnnotationsOfComponentImplementationClass = backupAnnotationsForClass(oComponentInstanceObject.getClass());

        // Annotate the EventGroup implementation class in order to be exposed as a Web Service Endpoint
        createWebServiceAnnotationForClass(oEventGroupImplementationClass, "");
        // Annotate the Component implementation class with the EventGroup implementation as its endpoint interface
        createWebServiceAnnotationForClass(oComponentInstanceObject.getClass(), strEventGroupImplementationClassName);

        HttpContext oHttpContext = m_oHTTPServer.createContext(JGBCONTAINER_WS + strSystemLevelSinkRoleName);
        // Publish the Component Instance as a Web Service Endpoint
        Endpoint.create(oComponentInstanceObject).publish(oHttpContext);

        restoreAnnotationsForClass(oEventGroupImplementationClass, oBackedUpAnnotationsOfEventGroupImplementationClass);
        restoreAnnotationsForClass(oComponentInstanceObject.getClass(), oBackedUpAnnotationsOfComponentImplementationClass);
    }

    /**
     * Calls the public no-argument start method of each local component instance, skipping event
     * channels. It runs on a pool thread while holding the lock on m_oCompletedDeviceContainers; a
     * missing start method or one that throws is printed and the loop goes on.
     */
    private void informComponentInstancesThatAllLocalDeploymentsHaveCompleted() {
        Collection<MemoryObject> oMemoryObjects = m_oSystemMemorySpace.getAllMemoryObjects();
        Object oComponentInstanceObject;

        for (MemoryObject oMemoryObject : oMemoryObjects) {
            if (oMemoryObject instanceof ComponentInstanceMemoryObject) {
                oComponentInstanceObject = oMemoryObject.getValue();

                try {
                    Method oMethod = oComponentInstanceObject.getClass().getMethod("start");
                    oMethod.invoke(oComponentInstanceObject);
                } catch (Exception oException) {
                    oException.printStackTrace();
                }
            }
        }
    }

    /**
     * Always throws, so a container cannot be copied along with its channel, server and pool.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Stops components, drains the pool, closes the channel and dispatcher, stops the HTTP server
     * and exits the JVM with status 0; it never returns normally.
     */
    public void stop() {
        // Components are stopped first, while the channel and pool are still running.
        informComponentInstancesThatContainerIsGoingToStop();
        // shutdown lets tasks already queued finish; the wait is bounded at three seconds and an
        // interrupt ends it early.
        m_oThreadPoolExecutor.shutdown();
        try { m_oThreadPoolExecutor.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException oIgnoredInterruptedException) {}
        m_oJChannel.close();
        m_oRpcDispatcher.stop();
        
        if (m_oHTTPServer != null) {
            // A delay of 0 closes the listener without waiting for exchanges in progress.
            m_oHTTPServer.stop(0);
            m_oHTTPServer = null;
        }

        // Ends the JVM with every thread still running; when stop comes from the HTTP handler, the
        // response has already been sent.
        System.exit(0);
    }

    /**
     * Calls each local component's public no-argument stop method one at a time, each on its own
     * single-thread executor with a three-second limit. Example: four components that never return
     * make this take about twelve seconds.
     */
    private void informComponentInstancesThatContainerIsGoingToStop() {
        Collection<MemoryObject> oMemoryObjects = m_oSystemMemorySpace.getAllMemoryObjects();
        ExecutorService oExecutorService;
        Future<Void> oFuture;

        for (MemoryObject oMemoryObject : oMemoryObjects) {
            if (oMemoryObject instanceof ComponentInstanceMemoryObject) {
                final Object oComponentInstanceObject = oMemoryObject.getValue();
                oExecutorService = Executors.newSingleThreadExecutor();

                // Exceptions from the lookup or the call are caught and printed inside the task,
                // so get normally sees only a timeout or an interruption.
                oFuture = oExecutorService.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            Method oMethod = oComponentInstanceObject.getClass().getMethod("stop");
                            oMethod.invoke(oComponentInstanceObject);
                        } catch (Exception oException) {
                            oException.printStackTrace();
                        }

                        return null;
                    }
                });

                try {
                    // On timeout the task is cancelled with interruption, which ends the call only
                    // if the component's stop reacts to interrupts.
                    oFuture.get(3, TimeUnit.SECONDS);
                } catch (Exception oIgnoredException) {
                    oFuture.cancel(true);
                }

                // shutdownNow ends the per-component executor so its thread does not linger.
                oExecutorService.shutdownNow();
            }
        }
    }

    /**
     * Any runnable task related to this event is added into a queue, in order the call to return
     * as quick as possible; the runnable task obtains a copy of the incoming parameter and
     * invokes a method for processing the request
     *
     * @param oView
     */
    public void viewAccepted(View oView) {
        final List<Address> oMemberAddresses = oView.getMembers();

        // Tasks run in queue order, but with three pool threads a view task may overlap message
        // tasks taken just before or after it.
        m_oRunnableTasksQueue.add(new Runnable() {
            public void run() {
                processViewAcceptedEvent(oMemberAddresses);
            }
        });
    }

    /**
     * Any runnable task related to this event is added into a queue, in order the call to return
     * as quick as possible; the runnable task obtains a copy of the incoming parameter and
     * invokes a method for processing the request
     *
     * @param oMessage
     */
    public void receive(final Message oMessage) {
        // Same hand-off as viewAccepted; the final parameter is captured by the task as is.
        m_oRunnableTasksQueue.add(new Runnable() {
            public void run() {
                processIncomingMessage(oMessage);
            }
        });
    }

    /**
     * The table is rebuilt before the re-announcement, so it reflects the new view when the notice
     * is queued.
     */
    private void processViewAcceptedEvent(List<Address> oMemberAddresses) {
        buildTableOfContainersJGbAddresses(oMemberAddresses);
        // Announce the local deployment completion, if any, to the members of the new View
        informAllContainersAboutDeploymentProgress();
    }

    private void informAllContainersAboutDeploymentProgress() {
        // Sends only while this container is done locally and the system is not yet done globally;
        // in every other state the call does nothing.
        if (!m_isGlobalDeploymentCompleted && m_isLocalDeploymentCompleted) {
            m_oRunnableTasksQueue.add(new Runnable() {
                public void run() {
                    // A null destination sends the notice to every cluster member. This
                    // container's own name reaches m_oCompletedDeviceContainers only through
                    // receive, so it counts as completed only when the channel delivers this
                    // message back to its sender.
                    Message oMessage = new Message(null, null,
                            new DeploymentCompletionNotification(getContainerJGbAddress(), getContainerName()));
                    processOutgoingMessage(oMessage);
                }
            });
        }
    }

    /**
     * Rebuilds the map from Device Container names to their JGroups addresses out of the
     * passed list of View member addresses.
     *
     * @param oMemberAddresses
     */
    private void buildTableOfContainersJGbAddresses(List<Address> oMemberAddresses) {
        // Locking the synchronized map's own monitor makes clear-and-refill one step for readers,
        // because each get on a synchronized map takes that same lock; a lookup sees either the
        // old table or the full new one.
        synchronized (m_oDeviceContainersJGbAddresses) {
            m_oDeviceContainersJGbAddresses.clear();

            for (Address oAddress : oMemberAddresses) {
                // Members that left the view are dropped, so their names then map to nothing.
                m_oDeviceContainersJGbAddresses.put(oAddress.toString(), oAddress);
            }
        }
    }

    /**
     * Handles deployment-completion notices and method invocation notices; any other payload is
     * ignored.
     */
    private void processIncomingMessage(Message oMessage) {
        if (oMessage.getObject() instanceof DeploymentCompletionNotification) {
            // The lock keeps the add-and-check sequence and the switch to global completion atomic
            // across pool threads, so local components are started at most once.
            synchronized (m_oCompletedDeviceContainers) {
                /* If the global deployment has already been completed, then no more processing
                 * is done for the incoming notification
                 */
                if (m_isGlobalDeploymentCompleted) {
                    return;
                }

                DeploymentCompletionNotification oDeploymentCompletionNotification =
                            (DeploymentCompletionNotification) oMessage.getObject();
                String strNodeName = oDeploymentCompletionNotification.getNodeName();

                // Duplicates, such as a notice repeated after a view change, are counted once.
                if (!m_oCompletedDeviceContainers.contains(strNodeName)) {
                    m_oCompletedDeviceContainers.add(strNodeName);
                }

                // Checked after every notice; the notice of the last missing container sets global
                // completion and starts the local components.
                if (checkIfAllLocalDeploymentsHaveCompleted()) {
                    m_isGlobalDeploymentCompleted = true;
                    informComponentInstancesThatAllLocalDeploymentsHaveCompleted();
                }
            }
        } else if (oMessage.getObject() instanceof MethodInvocationNotification) {
            MethodInvocationNotification oMethodInvocationNotification = (MethodInvocationNotification) oMessage.getObject();

            // One-way delivery: the result is discarded and a failure from the invocation is only
            // printed, so the sender learns nothing of it.
            try {
                invokeMethodOfDeployableEntity(oMethodInvocationNotification.getDeployableEntityName(),
                                                oMethodInvocationNotification.getMethodCall());
            } catch (Exception oException) {
                oException.printStackTrace();
            }
        }
    }

    /**
     * Checks whether all splits of the deployment at all Device Containers have been completed.
     *
     * @return
     */
    private boolean checkIfAllLocalDeploymentsHaveCompleted() {
        // The expected set is the key set of the configured container map, not the current view.
        // Example: keys {c1, c2, c3} and completed {c1, c3} give false until c2's notice arrives;
        // extra names in the completed list do not matter.
        for (String strDeviceContainerName : m_oAllDeviceContainersIPAddresses.keySet()) {
            if (!m_oCompletedDeviceContainers.contains(strDeviceContainerName)) {
                return false;
            }
        }

        return true;
    }

    private void processOutgoingMessage(Message oMessage) {
        try {
            // Only the two notification types are sent; any other payload is dropped silently, and
            // send failures are only printed.
            if (oMessage.getObject() instanceof DeploymentCompletionNotification ||
                    oMessage.getObject() instanceof MethodInvocationNotification) {
                m_oJChannel.send(oMessage);
            }
        } catch (Exception oException) {
            oException.printStackTrace();
        }
    }

    private Address getContainerJGbAddress() {
        return m_oJChannel.getAddress();
    }

    /**
     * Builds the status URL on localhost with the HTTP server's port; setPlugins must have run,
     * since m_oHTTPServer is created there.
     */
    public URL getURL() {
        try {
            return new URL("http://localhost:" + m_oHTTPServer.getAddress().getPort() + JGBCONTAINER);
        } catch (MalformedURLException oIgnoreMalformedURLException) {
            return null;
        }
    }

    public String getContainerName() {
        return m_oDeviceContainerType.getName();
    }

    public String getSystemName() {
        return m_strSystemName;
    }

    /**
     * Returns the live synchronized map, not a copy; code iterating it must hold its monitor, as
     * buildTableOfContainersJGbAddresses does when writing.
     */
    public Map<String, Address> getContainerJGbAddresses() {
        return m_oDeviceContainersJGbAddresses;
    }

    /**
     * Its name and parameter types, String and MethodCall, must match what invokeRPCMethod sends,
     * or the dispatcher on this side cannot find it.
     */
    public Object handleRPCRequest(String strComponentInstanceName, MethodCall oMethodCall) throws Exception {
        return invokeMethodOfDeployableEntity(strComponentInstanceName, oMethodCall);
    }

    /**
     * Looks the name up in this container's memory space, so it reaches both component instances
     * and event channel proxies, and invokes the carried Method with its arguments on the stored
     * object; exceptions thrown by the target arrive wrapped in InvocationTargetException.
     */
    private Object invokeMethodOfDeployableEntity(String strComponentInstanceName,
                                                  MethodCall oMethodCall) throws Exception {
        MemoryObject oMemoryObject = m_oSystemMemorySpace.get(strComponentInstanceName);
        Method oMethod = oMethodCall.getMethod();
        return oMethod.invoke(oMemoryObject.getValue(), oMethodCall.getArgs());
    }

    /**
     * Synchronous call on an entity in another container: it waits up to RPC_TIMEOUT for the reply
     * and returns the remote method's result.
     */
    public Object invokeRPCMethod(String strRemoteContainerName, String strRemoteComponentInstanceName,
                                  Method oMethod, Object[] oArgs) throws Exception {
        // The address comes from the current view table, so the remote container must be a member
        // of the current view.
        Address oRemoteContainerAddress = m_oDeviceContainersJGbAddresses.get(strRemoteContainerName);
        RequestOptions oRequestOptions = new RequestOptions(ResponseMode.GET_ALL, RPC_TIMEOUT);
        MethodCall oMethodCall = new MethodCall(oMethod, oArgs);

        // The parameter types array is built from the runtime classes, String and MethodCall,
        // matching handleRPCRequest's signature.
        Object oResult = m_oRpcDispatcher.callRemoteMethod(oRemoteContainerAddress, "handleRPCRequest",
                                    new Object[]{ strRemoteComponentInstanceName, oMethodCall },
                                    new Class[]{ strRemoteComponentInstanceName.getClass(), oMethodCall.getClass() },
                                    oRequestOptions);

        // A returned Exception object is thrown here rather than handed to the caller as a value.
        if (oResult instanceof Exception) {
            throw (Exception) oResult;
        }

        return oResult;
    }

    /**
     * The lists are parallel: the i-th entity is addressed in the i-th container. Example:
     * containers [c1, c2] and entities [A, B] send to A on c1 and B on c2; a shorter entity list
     * makes get throw IndexOutOfBoundsException.
     */
    public void sendMethodInvocationMessages(List<String> oSinkContainerNames, List<String> oSinkDeployableEntityNames, final Method oMethod, Object[] oArgs) {
        for (int i = 0; i < oSinkContainerNames.size(); i++) {
            sendMethodInvocationMessage(oSinkContainerNames.get(i), oSinkDeployableEntityNames.get(i), oMethod, oArgs);
        }
    }

    /**
     * One-way counterpart of invokeRPCMethod: the message is queued, the caller returns before it
     * is sent and gets no result; the receiver runs it through processIncomingMessage.
     */
    public void sendMethodInvocationMessage(String strSinkContainerName, String strSinkDeployableEntityName, final Method oMethod, Object[] oArgs) {
        // The destination is resolved now, on the caller's thread; a name missing from the current
        // view yields null, and a null destination makes JGroups send to every member.
        final Message oMessage = new Message(m_oDeviceContainersJGbAddresses.get(strSinkContainerName),
                null, new MethodInvocationNotification(getContainerJGbAddress(), strSinkDeployableEntityName,
                                                                    new MethodCall(oMethod, oArgs)));

        // Sending from a pool thread keeps the caller from blocking on the channel.
        m_oRunnableTasksQueue.add(new Runnable() {
            public void run() {
                processOutgoingMessage(oMessage);
            }
        });
    }
}
