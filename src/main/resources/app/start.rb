# The app: serves the local UI and offers the tray menu until Quit or Restart.
java_import 'org.mortbay.http.HttpServer'
java_import 'org.mortbay.util.InetAddrPort'
java_import 'org.mortbay.jetty.servlet.ServletHttpContext'
java_import 'com.fenmefen.filenx.LocalOnlyAccessHandler'
java_import 'java.util.concurrent.CountDownLatch'

$ui_port = java.lang.System.getProperty('ui.port', '7070').to_i
$ui_url = "http://127.0.0.1:#{$ui_port}/ui/index.html"
$running = CountDownLatch.new(1)

def quit
  $running.countDown
end

def restart
  Start.setRestart(true) unless Start.fullRestart
  quit
end

def open_ui
  if java.lang.System.getProperty('os.name').downcase.include?('linux')
    JRubyHelper.openLinuxURL($ui_url)
  else
    java.awt.Desktop.getDesktop.browse(java.net.URI.new($ui_url))
  end
rescue Exception => e
  $stderr.puts "Cannot open #{$ui_url}: #{e}"
end

server = HttpServer.new
server.addListener(InetAddrPort.new($ui_port))
context = ServletHttpContext.new
context.setContextPath('/')
context.setResourceBase(JRubyHelper.java_class.resource('/dwr.xml').to_s.sub(/dwr\.xml$/, ''))
context.addHandler(LocalOnlyAccessHandler.new)
context.addServlet('ui', '/ui/*', 'com.fenmefen.filenx.ClassPathServlet').setInitParameter('basePath', '/')
context.addServlet('dwr', '/dwr/*', 'uk.ltd.getahead.dwr.DWRServlet').setInitParameter('config', '/dwr.xml')
server.addContext(context)
server.start

if Tray.icon
  Tray.setCaption(Start::APP_NAME)
  menu = Tray.jdic ? JRubyHelper.createJPopupMenu : JRubyHelper.createPopupMenu
  JRubyHelper.addMenuItem(menu, 'Open') { |e| open_ui }
  JRubyHelper.addMenuItem(menu, 'Restart') { |e| restart }
  JRubyHelper.addMenuItem(menu, 'Quit') { |e| quit }
  Tray.jdk.setPopupMenu(menu) if Tray.jdk
  Tray.jdic.setPopupMenu(menu) if Tray.jdic
end

$running.await
server.stop
Application.clearInstance
