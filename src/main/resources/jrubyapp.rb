# The runtime's support, required first by Start and QuickRun:
# Java access, the imports the scripts use, and the Ruby IApp behind Application.
require 'java'

java_import 'com.fenmefen.filenx.Application'
java_import 'com.fenmefen.filenx.JRubyHelper'
java_import 'com.fenmefen.filenx.Start'
java_import 'com.fenmefen.filenx.Tray'

class RubyApp
  include Java::ComFenmefenFilenx::IApp

  def evaluate(script)
    eval(script, TOPLEVEL_BINDING)
  end

  def invoke1(script, scope)
    eval(script, scoped(scope))
  end

  def invoke2(script_name, request, sheets)
    run(script_name, 'request' => request, 'sheets' => sheets)
  end

  def invoke3(script_name, request, sheets, config)
    run(script_name, 'request' => request, 'sheets' => sheets, 'config' => config)
  end

  private

  # a fresh binding holding each scope entry as a local variable
  def scoped(scope)
    fresh_binding.tap { |b| (scope || {}).each { |key, value| b.local_variable_set(key.to_s, value) } }
  end

  def fresh_binding
    binding
  end

  # runs app/NAME.rb, found on the load path or, as require finds it, on the class path
  def run(script_name, scope)
    name = "app/#{script_name}.rb"
    path = ($LOAD_PATH + ['uri:classloader:/']).map { |dir| File.join(dir.to_s, name) }.find { |file| File.exist?(file) }
    raise LoadError, "no such script: #{name}" unless path
    eval(File.read(path), scoped(scope), path)
  end
end

Application.clearInstance
Application.setInstance(RubyApp.new)
