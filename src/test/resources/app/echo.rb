"#{request['q']} #{sheets['s']} #{defined?(config) ? config['c'] : 'none'}"
