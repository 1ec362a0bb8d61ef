package com.wisecoders.dbschema.schema

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import unnamed.Environment
import unnamed.UrlParam

/** The SSH host a connection is tunnelled through. */
data class SshConfiguration(val host: String, val port: Int, val user: String)

/**
 * A saved way to reach one database: driver, URL template, host, port, database, user and
 * password, with the JDBC connections ("envoys") opened through it.
 */
class Connector(
    private var name: String,
    private val dbId: String,
    private val driverClass: String,
    private val driverFile: String,
    private val urlTemplateName: String,
    private var host: String,
    private var port: Int,
    private var instance: String,
    private var userName: String,
    private var readOnly: Boolean = false,
) {
    private var password: String? = null
    private var environment = Environment.Normal
    private var visibleInMenu = true
    private var sshConfiguration: SshConfiguration? = null
    private val urlParams = HashMap<UrlParam, String>()
    private var markedForDeletion = false
    private val envoys = ArrayList<Connection>()
    private var connectionCount = 0

    /** Project schema name to database schema name. */
    val schemaMapping = LinkedHashMap<String, String>()

    fun getName() = name
    fun setName(name: String) { this.name = name }
    fun getDbId() = dbId
    fun getDriverJarClassName() = driverClass
    fun getDriverJarFileName() = driverFile
    fun getUrlTemplateName() = urlTemplateName
    fun getHost() = host
    fun setHost(host: String) { this.host = host }
    fun getPort() = port
    fun setPort(port: Int) { this.port = port }
    /** The database (or instance) name. */
    fun getInstance() = instance
    fun setInstance(instance: String) { this.instance = instance }
    fun getUserName() = userName
    fun setUserName(userName: String) { this.userName = userName }
    fun getPassword() = password
    fun setPassword(password: String?) { this.password = password }
    fun isReadOnly() = readOnly
    fun getEnvironment() = environment
    fun isVisibleInMenu() = visibleInMenu
    fun getSshConfiguration() = sshConfiguration
    fun setSshConfiguration(ssh: SshConfiguration?) { sshConfiguration = ssh }
    fun getUrlParam(param: UrlParam): String? = urlParams[param]
    fun isMarkedForDeletion() = markedForDeletion

    /** True when the value changed. */
    fun setReadOnly(readOnly: Boolean): Boolean = (this.readOnly != readOnly).also { this.readOnly = readOnly }

    /** True when the value changed. */
    fun setEnvironment(environment: Environment): Boolean =
        (this.environment != environment).also { this.environment = environment }

    /** Saved at once, as the connections dialog toggles it in place; the loader does not [save]. */
    fun setVisibleInMenu(visible: Boolean, save: Boolean = true) {
        visibleInMenu = visible
        if (save) ConnectorManager.commitChanges()
    }

    fun setUrlParam(param: UrlParam, value: String?) {
        if (value.isNullOrEmpty()) urlParams.remove(param) else urlParams[param] = value
    }

    /** The URL template filled with host, port, database and the URL parameters. */
    fun getUrl(): String {
        var url = (urlTemplate(dbId, urlTemplateName) ?: "")
            .replace("<host>", host).replace("<port>", port.toString()).replace("<db>", instance)
        for (p in UrlParam.all) url = url.replace(p.placeholder, getUrlParam(p) ?: "")
        return url
    }

    /** Host, database or password still missing: the connector cannot connect yet. */
    fun needsEdit(): Boolean = host.isBlank() || instance.isBlank() || password == null

    /** Removed from the manager by the next [ConnectorManager.commitChanges]. */
    fun markForDeletion() {
        markedForDeletion = true
    }

    /** Opens a JDBC connection with the user and password; a read-only connector opens it read-only. */
    fun connect(): Connection {
        if (driverClass.isNotEmpty()) Class.forName(driverClass)
        val properties = Properties()
        properties["user"] = userName
        properties["password"] = password ?: ""
        val connection = DriverManager.getConnection(getUrl(), properties)
        if (readOnly) connection.isReadOnly = true
        synchronized(envoys) {
            envoys.add(connection)
            connectionCount++
        }
        return connection
    }

    fun closeAllEnvoysAndSsh() {
        synchronized(envoys) {
            envoys.forEach { runCatching { it.close() } }
            envoys.clear()
        }
    }

    /** Forgets the connections closed meanwhile. */
    fun refresh() {
        synchronized(envoys) { envoys.removeAll { runCatching { it.isClosed }.getOrDefault(true) } }
    }

    fun getStatusString(): String = if (synchronized(envoys) { refresh(); envoys.isEmpty() }) "Not connected" else "Connected"

    fun getStatistics(): String = "${synchronized(envoys) { refresh(); envoys.size }} open, $connectionCount opened"

    override fun toString() = name

    companion object {
        /** Driver class, URL template and default port of each database kind the program knows. */
        private val DRIVERS = mapOf(
            "PostgreSQL" to Triple("org.postgresql.Driver", "jdbc:postgresql://<host>:<port>/<db><param>", 5432),
            "MySql" to Triple("com.mysql.cj.jdbc.Driver", "jdbc:mysql://<host>:<port>/<db><param>", 3306),
            "SqlServer" to Triple("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://<host>:<port>;databaseName=<db><param>", 1433),
            "Oracle" to Triple("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@<host>:<port>/<db>", 1521),
        )

        const val STANDARD_TEMPLATE = "Standard"

        fun urlTemplate(dbId: String, templateName: String): String? =
            if (templateName == STANDARD_TEMPLATE) DRIVERS[dbId]?.second else null

        fun driverClassOf(dbId: String): String = DRIVERS[dbId]?.first ?: ""

        fun defaultPort(dbId: String): Int = DRIVERS[dbId]?.third ?: 0

        /** The database kinds a new connector can be made for. */
        fun dbIds(): List<String> = DRIVERS.keys.toList()
    }
}
